/*
 * Converts bytes to and from Base64 and reads hex strings.
 */
package app.core

import android.util.Base64

object Base64Codec {
    /**
     * Without line breaks, so the text can be kept in a single preference string.
     */
    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    /**
     * Invalid Base64 makes this throw IllegalArgumentException.
     */
    fun decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

    /**
     * Two hex digits per byte, e.g. "0aFF" gives 0x0A 0xFF.
     */
    fun decodeHex(text: String): ByteArray {
        // An odd length drops the last digit, e.g. "abc" gives one byte. A non-hex digit throws,
        // and "FF" is 255, which becomes -1 as a byte.
        return ByteArray(text.length / 2) {
            text.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
    }
}
