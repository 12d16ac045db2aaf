package app.device

import com.google.gson.annotations.SerializedName

/**
 * Gson ignores Kotlin nullability, so missing keys can leave non-null fields null.
 */
data class DeviceItem(
    @SerializedName("id") var deviceId: Long,
    @SerializedName("name") var deviceName: String,
    @SerializedName("registrationnumber") var registrationNumber: String?,
    @SerializedName("device_mobile_connect_pin") var mobileConnectPin: Int,
    @SerializedName("share") var shared: Int,
    @SerializedName("extendedshare") var extendedShare: String
)
