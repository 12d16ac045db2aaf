/*
 * Bundles config, data and authentication into the one object that is persisted, with only config
 * held in a var. Its predicates combine the resolved device type with the config's ble flags to
 * decide access and tracking. extendedDeviceEnabled is compared with == true, so null counts as
 * off.
 */
package app.storage

import app.config.TabDevice
import app.config2.PersistentConfig
import app.model2.DeviceType
import com.google.gson.annotations.SerializedName

data class PersistentStorage(
    @SerializedName("config")
    private var config: PersistentConfig,

    @SerializedName("data")
    private val data: PersistentData,

    @SerializedName("auth")
    private val authentication: PersistentAuthentication
) {
    fun getAuthentication() = authentication

    /**
     * Both checks must hold: the type must be one of the two named types and must also report
     * isObdOrMi6Ble.
     */
    fun isGpsAugeHardware() =
        (authentication.getDeviceType() == DeviceType.GPSAUGE_MI6_BLE || authentication.getDeviceType() == DeviceType.GPSAUGE_OBD) && authentication.getDeviceType().isObdOrMi6Ble

    /**
     * BLE must be enabled; then APP_TRACKING suffices, otherwise extendedDeviceEnabled must be true,
     * with null counting as off.
     */
    fun isTrackingEnabled() =
        config.ble.enabled && (authentication.getDeviceType() == DeviceType.APP_TRACKING || config.ble.extendedDeviceEnabled == true)

    fun getConfig() = config

    fun getData() = data

    /**
     * Access is granted if any of four holds: app tracking, BLE on with extended devices enabled,
     * a type that is neither OBD/MI6 BLE nor MI6 BLE cable, or a tab device.
     */
    fun isAccessGranted() =
        authentication.getDeviceType() == DeviceType.APP_TRACKING
                || (config.ble.enabled && config.ble.extendedDeviceEnabled == true)
                || (
                !authentication.getDeviceType().isObdOrMi6Ble
                    && !authentication.getDeviceType().isMi6BleCable
                )
                || TabDevice.isTabDevice()

    /**
     * Unlike isTrackingEnabled, this ignores config.ble.enabled.
     */
    fun isTrackingOn() =
        authentication.getDeviceType() == DeviceType.APP_TRACKING || config.ble.extendedDeviceEnabled == true

    fun isAppTrackingMode() =
        authentication.getDeviceType() == DeviceType.APP_TRACKING
}
