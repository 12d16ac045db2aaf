/*
 * Names two log levels and parses a level name without regard to case.
 */
package app.model2

enum class LogMode(private val modeName: String) {
    NORMAL("NORMAL"),
    VERBOSE("VERBOSE");

    fun getModeName(): String {
        return modeName
    }


    companion object {
        fun fromName(name: String): LogMode {
            for (mode in values()) {
                if (mode.getModeName().equals(name, ignoreCase = true)) {
                    return mode
                }
            }
            // Unknown names fall back to NORMAL: verbose gives VERBOSE, debug gives NORMAL.
            return NORMAL
        }

    }


}
