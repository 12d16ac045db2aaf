package app.util

import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.pow

/**
 * Converts this String containing a bit representation into a ByteArray.
 * The length of this string must be a multiple of 7, as every 7 bits are encoded in 1 byte
 * with the highest bit set.
 *
 * Note: The individual bits will be reversed by the conversion.
 */
@ExperimentalUnsignedTypes
fun String.toBitBytes(): ByteArray {
    // Any other length throws; an empty string yields an empty array.
    return if (length % 7 == 0) {
        // Create the new ByteArray of the size of 7 bit values
        val newData = ByteArray(length / 7)
        var bitString = ""
        var bitCount = 0
        var bytePos = 0

        // Iterate through this bit string
        for (char in this.toCharArray()) {
            bitString += char
            if (++bitCount == 7) {
                // So we have our 7 bit value, make it 8 bit and set it in the array
                newData[bytePos] = (bitString + "1").reversed().toUByte(2).toByte()
                bitString = ""
                bytePos++
                bitCount = 0
            }
        }

        // Return the new array
        newData
    } else
        throw IllegalArgumentException("Bitstring's length is not a multiple of 7 ($length % 7 = ${length.rem(7)}")
}

/**
 * Pads the bit string with zeros according to the specified length.
 */
fun String.padBitString(length: Int): String {
    var padded = this
    // Longer strings keep their rightmost bits: "10110" with length 3 gives "110".
    return if (padded.length > length) {
        padded.substring(padded.length - length)
    } else {
        // Shorter strings are left-padded with zeros.
        while (padded.length < length) padded = "0" + padded
        padded
    }
}

/**
 * Converts an integer value to a Bitstring of the specified length.
 *
 * @param length the maximum length in bits of the resulting string.
 * @param overflow if true, bits beyond the given length are discarded.
 * Otherwise, the resulting string will contain the maximum possible value for the given length.
 */
fun Int.toBitString(length: Int, overflow: Boolean = false): String {
    // Largest value that fits: length 4 gives 2^4 - 1 = 15.
    val maxValue = ceil(2.0.pow(length)).minus(1)
    // Overflow masks (20 gives 4), otherwise clamps (20 gives 15); the reversal puts the lowest
    // bit first: 5 with length 4 gives "1010".
    return (if (overflow) this and maxValue.toInt() else min(this, maxValue.toInt())).toString(2)
        .padBitString(length).reversed()
}

/**
 * Converts an integer value to a BitString of the specified length.
 *
 * @param length the maximum length in bits of the resulting string.
 */
fun Int?.toBitStringOrOnes(length: Int) =
    this?.toBitString(length) ?: "1".repeat(length) // All ones for unavailable values

/**
 * Converts this boolean to 1 or 0.
 */
fun Boolean.toBit() = if (this) 1 else 0
