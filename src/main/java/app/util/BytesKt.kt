package app.util

/*
Converts this byte array to a hexadecimal string
 */
@ExperimentalUnsignedTypes
fun ByteArray.toHexString(): String {
    // Lowercase with no separator, two digits per byte: [0x0A, 0xFF] gives "0aff".
    return this.asUByteArray().joinToString("", transform = HexFormatter)
}
