/*
 * Lazily builds and caches two Retrofit clients and the API proxies created from them, so each is
 * built at most once per ServiceProvider. The www client uses WwwGsonConverterFactory against
 * ServerConfig.wwwBaseUrl and serves only DevicesApi. The other uses the standard Gson converter
 * against ServerConfig.apiBaseUrl and serves the location, account and time APIs. Every getter is
 * @Synchronized on the same instance, so concurrent first calls can't build duplicates, and
 * because that lock is reentrant the public getters can call the private Retrofit getters while
 * holding it.
 */
package api

import app.api.DeviceApi
import app.converter.WwwGsonConverterFactory
import app.gateway.GpsGatewayApi
import app.time.TimeApi
import accounts.DevicesApi
import app.config.ServerConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceProvider {
    private var gsonRetrofit: Retrofit? = null
    private var wwwRetrofit: Retrofit? = null
    private var timeApi: TimeApi? = null
    private var locationApi: GpsGatewayApi? = null
    private var accountApi: DeviceApi? = null
    private var devicesApi: DevicesApi? = null

    @Synchronized
    private fun getWwwRetrofit(): Retrofit {
        if (wwwRetrofit != null) {
            // This is non-null here because only this synchronized method writes wwwRetrofit.
            return wwwRetrofit!!
        }

        val newInstance = Retrofit.Builder()
            .addConverterFactory(WwwGsonConverterFactory.create())
            .baseUrl(ServerConfig.wwwBaseUrl)
            .build()

        wwwRetrofit = newInstance
        return newInstance
    }

    @Synchronized
    private fun getGsonRetrofit(): Retrofit {
        if (gsonRetrofit != null) {
            return gsonRetrofit!!
        }

        val newInstance = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(ServerConfig.apiBaseUrl)
            .build()

        gsonRetrofit = newInstance

        return newInstance
    }

    @Synchronized
    fun getDevicesApi(): DevicesApi {
        if (devicesApi != null) {
            return devicesApi!!
        }

        // The first call also builds the www Retrofit client if no earlier call has built it.
        devicesApi = getWwwRetrofit().create(DevicesApi::class.java)

        return devicesApi!!
    }

    @Synchronized
    fun getLocationApi(): GpsGatewayApi {
        if (locationApi != null) {
            return locationApi!!
        }

        locationApi = getGsonRetrofit().let { it.create(GpsGatewayApi::class.java) }

        return locationApi!!
    }

    @Synchronized
    fun getAccountApi(): DeviceApi {

        if (accountApi != null) {
            return accountApi!!
        }

        accountApi = getGsonRetrofit().let { it.create(DeviceApi::class.java) }

        return accountApi!!
    }


    @Synchronized
    fun getTimeApi(): TimeApi {

        if (timeApi != null) {
            return timeApi!!
        }

        timeApi = getGsonRetrofit().let { it.create(TimeApi::class.java) }

        return timeApi!!
    }
}
