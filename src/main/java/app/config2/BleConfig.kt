/*
 * BLE settings read by Gson from JSON; missing keys keep the constructor defaults.
 */
package app.config2

import com.google.gson.annotations.SerializedName

data class BleConfig(
    @SerializedName("enabled") var enabled: Boolean = true,
    @SerializedName("extended_device_enabled") var extendedDeviceEnabled: Boolean? = null,
    @SerializedName("minimumSeen") var minimumSeen: Int = 1,
    @SerializedName("keepHistoryTime") var keepHistoryTime: Int = 60,
    @SerializedName("lostTagTimeout") var lostTagTimeout: Int = 180,
    @SerializedName("positionValidTimeout") var positionValidTimeout: Int = 30,
    @SerializedName("resendTagWhileDrivingTimeout") var resendTagWhileDrivingTimeout: Int = 900,
    @SerializedName("drivingRequiredSpeed") var drivingRequiredSpeed: Float = 0.99f,
    @SerializedName("customMacAddresses") var customMacAddresses: MutableList<String> = mutableListOf(),
    @SerializedName("b400LightSensorThreshold") var b400LightSensorThreshold: Int = 15,
    @SerializedName("temperatureChangeThreshold") var temperatureChangeThreshold: Float = 0.5f
)
