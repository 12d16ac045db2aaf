/*
 * The transport choice between UDP and HTTP.
 */
package app.model2

enum class TransportMode(val modeName: String) {
    UDP("UDP"), HTTP("HTTP");

    companion object {
        /**
         * Case is ignored, so "http" gives HTTP, and any unmatched name falls back to UDP.
         */
        fun fromName(name: String): TransportMode {
            for (mode in values()) {
                if (mode.modeName.equals(name, true)) {
                    return mode
                }
            }
            return UDP
        }
    }
}
