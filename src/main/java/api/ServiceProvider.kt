package api

import app.api.DeviceApi
import app.converter.GSONComposerFactoryPattern
import app.gateway.GpsGatewayApi
import app.time.TimeApi
import accounts.DevicesApi
import app.config.ServerConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceProvider {
    private var gsonRetrofit: Retrofit? = null
    private var apiOverIpRetrofit: Retrofit? = null
    private var positionApi: TimeApi? = null
    private var locationApi: GpsGatewayApi? = null
    private var accountApi: DeviceApi? = null
    private var devicesApi: DevicesApi? = null

    @Synchronized
    private fun getApiOverIpRetrofit(): Retrofit {
        // The address is a setting (ServerConfig) that may change at runtime: a new one builds anew
        if (apiOverIpRetrofit != null && apiOverIpRetrofit!!.baseUrl().toString() == ServerConfig.wwwBaseUrl) {
            return apiOverIpRetrofit!!
        }
        devicesApi = null

        val newInstance = Retrofit.Builder()
            .addConverterFactory(GSONComposerFactoryPattern.create())
            .baseUrl(ServerConfig.wwwBaseUrl)
            .build()

        apiOverIpRetrofit = newInstance
        return newInstance
    }

    @Synchronized
    private fun getGsonRetrofit(): Retrofit {
        if (gsonRetrofit != null && gsonRetrofit!!.baseUrl().toString() == ServerConfig.apiBaseUrl) {
            return gsonRetrofit!!
        }
        positionApi = null
        locationApi = null
        accountApi = null

        val newInstance = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(ServerConfig.apiBaseUrl)
            .build()

        gsonRetrofit = newInstance

        return newInstance
    }

    @Synchronized
    fun getDevicesApi(): DevicesApi {
        val retrofit = getApiOverIpRetrofit()
        if (devicesApi != null) {
            return devicesApi!!
        }

        devicesApi = retrofit.create(DevicesApi::class.java)

        return devicesApi!!
    }

    @Synchronized
    fun getLocationApi(): GpsGatewayApi {
        val retrofit = getGsonRetrofit()
        if (locationApi != null) {
            return locationApi!!
        }

        locationApi = retrofit.let { it.create(GpsGatewayApi::class.java) }

        return locationApi!!
    }

    @Synchronized
    fun getAccountApi(): DeviceApi {

        val retrofit = getGsonRetrofit()
        if (accountApi != null) {
            return accountApi!!
        }

        accountApi = retrofit.let { it.create(DeviceApi::class.java) }

        return accountApi!!
    }


    @Synchronized
    fun getPositionApi(): TimeApi {

        val retrofit = getGsonRetrofit()
        if (positionApi != null) {
            return positionApi!!
        }

        positionApi = retrofit.let { it.create(TimeApi::class.java) }

        return positionApi!!
    }
}
