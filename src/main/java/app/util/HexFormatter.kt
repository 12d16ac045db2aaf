package app.util

/**
 * Formats a [UByte] as a hexadecimal number.
 * The formatter is used internally by [ByteArray.toHexString].
 */
@ExperimentalUnsignedTypes
internal object HexFormatter : (UByte) -> CharSequence {
    /**
     * padStart keeps leading zeros so every byte is two characters: 10 becomes "0a", not "a".
     */
    override fun invoke(value: UByte): CharSequence = value.toByte().format()

    /**
     * Formats a [Byte] as a hexadecimal number.
     */
    fun Byte.format(): CharSequence = toUByte().toString(16).padStart(2, '0')
}
