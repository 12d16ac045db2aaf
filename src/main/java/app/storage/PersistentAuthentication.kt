/*
 * Holds the device registration credentials that Gson reads and writes under snake_case keys,
 * through getter/setter pairs over private mutable fields. The device type is kept as a raw string
 * and resolved on each read, so a missing or unknown name falls back to APP_TRACKING.
 */
package app.storage

import app.model2.DeviceType
import com.google.gson.annotations.SerializedName

data class PersistentAuthentication(
    @SerializedName("device_id")
    private var deviceId: Int,

    @SerializedName("jwt")
    private var jwt: String,

    @SerializedName("android_id")
    private var androidId: String?,

    @SerializedName("device_type")
    private var deviceTypeString: String?,

    @SerializedName("user_name")
    private var userName: String?,
) {
    /**
     * Both a null string and a name for which fromResolveName returns null yield APP_TRACKING, so
     * callers never get null.
     */
    fun getDeviceType(): DeviceType = deviceTypeString?.let {
        DeviceType.fromResolveName(it) ?: DeviceType.APP_TRACKING
    } ?: DeviceType.APP_TRACKING

    fun getDeviceId() = deviceId
    fun setDeviceId(value: Int) {
        deviceId = value
    }

    fun getJwt() = jwt
    fun setJwt(value: String) {
        jwt = value
    }

    fun getAndroidId() = androidId
    fun setAndroidId(value: String?) {
        androidId = value
    }

    fun setDeviceType(value: String?) {
        deviceTypeString = value
    }

    fun getUserName() = userName

    /**
     * Non-zero once a device is registered (device id set), i.e. tracking is to run and the
     * tracking service is (re)started.
     */
    fun trackingStatus(): Int = if (deviceId != 0) 1 else 0

    fun setUserName(value: String?) {
        userName = value
    }
}
