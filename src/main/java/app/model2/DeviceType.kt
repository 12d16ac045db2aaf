/*
 * Lists every supported device type with a display name, a drawable, a unique lookup name and a
 * connection path, and maps each type to a shared base type. Lookups go either by resolveName or
 * by numeric device id ranges. typeName repeats across variants, for example three constants share
 * MI6 BLE, so it cannot identify a type.
 */
package app.model2

import androidx.annotation.DrawableRes
import de.draritra.gpsaugemobile.R

enum class DeviceType(
    val typeName: String,
    @DrawableRes val image: Int,
    val resolveName: String,
    val connectType: ConnectType) {

    GPSAUGE_OBD(
        "OBD",
        R.drawable.button_obd,
        "GPSAUGE_OBD",
        ConnectType.BLE_CONNECT
    ),
    GPSAUGE_OBD_API(
        "OBD",
        R.drawable.button_obd,
        "GPSAUGE_OBD_API",
        ConnectType.API
    ),
    GPSAUGE_MI6_BLE(
        "MI6 BLE",
        R.drawable.button_mi6_ble,
        "GPSAUGE_MI6_BLE",
        ConnectType.BLE_SERVER
    ),
    GPSAUGE_MI6_BLE_API(
        "MI6 BLE",
        R.drawable.button_mi6_ble,
        "GPSAUGE_MI6_BLE_API",
        ConnectType.API
    ),
    GPSAUGE_MI6_BLE_CABLE(
        "MI6 BLE",
        R.drawable.button_mi6_ble,
        "GPSAUGE_MI6_BLE_CABLE",
        ConnectType.CABLE
    ),
    GPSAUGE_MI6_V2(
        "MI6 V2",
        R.drawable.button_mi6_v2,
        "GPSAUGE_MI6_V2",
        ConnectType.API
    ),
    GPSAUGE_MI6_CAN(
        "MI6 CAN",
        R.drawable.button_mi6_can,
        "GPSAUGE_MI6_CAN",
        ConnectType.API
    ),




    /**
     * Has no drawable; 0 is never a valid Android resource id.
     */
    APP_TRACKING(
        "APP",
        0,
        "GPSAUGE_MOBILE",
        ConnectType.API
    );

    /**
     * Collapses variants onto a base: the OBD API type maps to GPSAUGE_OBD, and the API, V2, CAN
     * and cable MI6 types map to GPSAUGE_MI6_BLE.
     */
    val baseType get() = when (this) {
        GPSAUGE_OBD -> GPSAUGE_OBD
        GPSAUGE_OBD_API -> GPSAUGE_OBD
        GPSAUGE_MI6_BLE -> GPSAUGE_MI6_BLE
        GPSAUGE_MI6_BLE_API -> GPSAUGE_MI6_BLE
        GPSAUGE_MI6_V2 -> GPSAUGE_MI6_BLE
        GPSAUGE_MI6_CAN -> GPSAUGE_MI6_BLE
        GPSAUGE_MI6_BLE_CABLE -> GPSAUGE_MI6_BLE
        APP_TRACKING -> APP_TRACKING

    }

    val isDevice: Boolean
        get() = this != APP_TRACKING

    val isAppTracking: Boolean
        get() = this == APP_TRACKING

    val isApp: Boolean
        get() = this == APP_TRACKING

    val isMi6BleCable: Boolean
        get() = this == GPSAUGE_MI6_BLE_CABLE

    /**
     * True only for the two base types, not for their API or cable variants.
     */
    val isObdOrMi6Ble: Boolean
        get() = this == GPSAUGE_OBD || this == GPSAUGE_MI6_BLE


    val isHardwareDevice: Boolean
        get() = this != APP_TRACKING




    companion object {
        /**
         * Exact, case-sensitive match; returns null when nothing matches.
         */
        fun fromResolveName(resolveName: String): DeviceType? {
            return values().find { it.resolveName == resolveName }
        }

        // Device ids are assigned in ranges per device type
        fun fromDeviceId(deviceId: Int): DeviceType? {
            // Thresholds are checked from highest down, so the first hit wins: 231500 fails 233000
            // and matches 230000, giving GPSAUGE_MI6_V2; ids below 212700 or from 300000 up give
            // null.
            if (deviceId >= 300000)
                return null
            if (deviceId >= 250000)
                return GPSAUGE_OBD_API

            if (deviceId >= 233000)
                return GPSAUGE_MI6_BLE_API
            if (deviceId >= 230000)
                return GPSAUGE_MI6_V2
            if (deviceId >= 212700)
                return GPSAUGE_MI6_CAN

            return null
        }


    }
}
