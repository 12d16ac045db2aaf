package app.sim

/**
 * Types of SIM setup with their wifi, mobile and Android settings flags.
 */
enum class SimType(private val typeName: String, private val wifiSettings: Boolean, private val mobileSettings: Boolean, private val androidSettings: Boolean) {
    GPS_AUGE_MOBILE("GPS_AUGE_MOBILE", false, false, false),
    NO_SIM("NO_SIM", true, false, false),
    DRARITRA_SIM("DRARITRA_SIM", true, false, false),
    CUSTOMER_SIM("CUSTOMER_SIM", true, true, false),
    CUSTOMER_DEVICE("CUSTOMER_DEVICE", true, true, true);

    fun hasAndroidSettings(): Boolean {
        return androidSettings
    }

    fun hasMobileSettings(): Boolean {
        return mobileSettings
    }

    fun getTypeName(): String {
        return typeName
    }

    fun hasWifiSettings(): Boolean {
        return wifiSettings
    }

    companion object {
        /**
         * Exact, case-sensitive match on typeName; any unknown or empty name gives DRARITRA_SIM.
         */
        fun findByTypeName(typeName: String): SimType {
            return values().firstOrNull { it.typeName == typeName }
                    ?: DRARITRA_SIM // default
        }
    }
}
