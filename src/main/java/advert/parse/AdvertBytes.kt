package advert.parse

import kotlin.math.abs

/**
 * Returns whether the value deviates compared to the other one.
 * If either of the values is null, deviation is always true.
 */
fun Float?.isDifferentByThreshold(other: Float?, threshold: Double): Boolean {
    return when {
        // Checked before the null test so that two nulls count as not different.
        this@isDifferentByThreshold.isApproximatelyEqual(other) -> false
        // Exactly one side is null here.
        this == null || other == null -> true
        else -> abs(this - other) > threshold
    }
}

fun Float?.isDifferentByFloatThreshold(other: Float?, threshold: Float): Boolean {
    return isDifferentByThreshold(other, threshold.toDouble())
}

/**
 * Whether two floats are approximately equal, because floating point types are inaccurate.
 */
internal fun Float?.isApproximatelyEqual(other: Float?): Boolean {
    if (this == other) {
        // If the values equal each other
        // or both are null, they are approximately equal
        return true
    } else if (this == null || other == null) {
        // Only one of the values is null
        return false
    } else {
        // Both values are non-null, we can compare them
        val ratio = this / other
        // Relative tolerance: 1.0000005 and 1.0 count as equal. A zero against a non-zero gives an
        // infinite ratio and is never equal.
        val epsilon = 1.0e-6
        return abs(ratio - 1).toDouble() < epsilon
    }
}

/**
 * Whether two floats are not approximately equal, because floating point types are inaccurate.
 */
internal fun Float?.isNotApproximatelyEqual(other: Float?): Boolean {
    return !isApproximatelyEqual(other)
}

/**
 * Gets the first data entry of the given type.
 */
internal fun Map<Int, List<ByteArray>>.getFirstValue(type: Int): ByteArray? {
    return this[type]?.firstOrNull()
}

/**
 * Converts a byte into an unsigned int.
 */
fun Byte.toUnsignedInt(): Int {
    // Masks the sign extension, so byte -1 becomes 255.
    return this.toInt() and 0xFF
}

/**
 * Converts a byte into an unsigned long.
 */
fun Byte.toUnsignedLong(): Long {
    return this.toLong() and 0xFFL
}

/**
 * Gets the manufacturer specific data (type 255) for a given id.
 *
 * @param removeId Whether to return the data including the identification code (false, default) or excluding it (true)
 */
fun Map<Int, List<ByteArray>>.getManufacturerData(manufacturerId: Int, removeId: Boolean = false): ByteArray? {
    val data = this[255] ?: return null
    for (value in data) {
        // Id compared big-endian: id 0x1234 needs byte 0 == 0x12 and byte 1 == 0x34. Higher bits
        // of the id are ignored.
        if (
            value.size >= 2
            && value[0].toUnsignedInt() == (0xFF00 and manufacturerId shr 8)
            && value[1].toUnsignedInt() == (0x00FF and manufacturerId)
        ) {
            if (removeId) {
                // Data of exactly two bytes yields an empty array.
                return value.copyOfRange(2, value.size)
            } else {
                return value
            }
        }
    }
    return null
}

/**
 * Returns whether the device info contains one of the given 16 bit service UUIDs.
 */
internal fun Map<Int, List<ByteArray>>.hasAllowedUuid(allowedUuids: Collection<Int>): Boolean {
    // 3 = List of 16-bit Service Class UUIDs
    val data = this[3] ?: return false
    for (uuidData in data) {
        var i = 0
        // Stops once fewer than two bytes remain, so a trailing odd byte is ignored.
        while (uuidData.readUint16BE(i) != null) {
            // UUIDs are compared as signed 16 bit values
            if (uuidData.readUuid16(i) in allowedUuids) {
                return true
            }
            i += 2
        }
    }
    return false
}

/**
 * Returns the device name that a device has broadcasted.
 */
fun Map<Int, List<ByteArray>>.getDeviceName(): String? {
    val nameBytes = getFirstValue(9) ?: return null
    // Decoded as UTF-8.
    return String(nameBytes)
}

/**
 * Converts a list of bytes into a uuid.
 *
 * @param index The index of the first byte to take into consideration
 */
fun ByteArray.readUuid16(index: Int): Int? {
    // toShort sign-extends: 0xFFFF reads as -1.
    return this.readUint16BE(index)?.toShort()?.toInt()
}

/**
 * Converts a list of four bytes into a signed int.
 *
 * @param index The index of the first byte to take into consideration
 */
fun ByteArray.readInt32BE(index: Int): Int? {
    // Values of 2^31 and above become negative.
    return (this.readUint32BE(index) ?: return null).toInt()
}

/**
 * Converts a list of two bytes into an unsigned int.
 */
fun ByteArray.readUint16BE(index: Int): Int? {
    val b1 = this.readUnsignedByte(index) ?: return null
    val b2 = this.readUnsignedByte(index + 1) ?: return null
    // Big-endian: bytes 0x12 0x34 give 0x1234.
    return b2 or (b1 shl 8)
}

/**
 * Converts a list of two bytes into an unsigned int (little endian).
 */
@Suppress("unused")
internal fun ByteArray.readUint16LE(index: Int): Int? {
    val b1 = this.readUnsignedByte(index) ?: return null
    val b2 = this.readUnsignedByte(index + 1) ?: return null
    return (b2 shl 8) or b1
}

/**
 * Converts a list of four bytes into an unsigned long.
 */
fun ByteArray.readUint32BE(index: Int): Long? {
    val b1 = this.readUnsignedByteLong(index) ?: return null
    val b2 = this.readUnsignedByteLong(index + 1) ?: return null
    val b3 = this.readUnsignedByteLong(index + 2) ?: return null
    val b4 = this.readUnsignedByteLong(index + 3) ?: return null
    // Built as Long so that a high byte shifted by 24 never turns negative.
    return b4 or (b1 shl 24) or (b2 shl 16) or (b3 shl 8)
}

/**
 * Reads an unsigned byte from a byte array without throwing exceptions.
 */
fun ByteArray.readUnsignedByte(index: Int): Int? {
    // Only an index at or past the end returns null.
    return if (size <= index) {
        null
    } else {
        this[index].toUnsignedInt()
    }
}

/**
 * Reads an unsigned byte from a byte array without throwing exceptions.
 */
fun ByteArray.readUnsignedByteLong(index: Int): Long? {
    return if (size <= index) {
        null
    } else {
        this[index].toUnsignedLong()
    }
}

/**
 * Parses bluetooth low energy data structure into a map holding the data.
 *
 * Format:
 * byte0: length
 * byte1: type
 * byte: data[n]
 *
 * @param offset Used to skip a certain number bytes at the beginning
 * @return The data entries grouped by their type
 */
fun ByteArray.parseTypeMap(offset: Int = 0): Map<Int, List<ByteArray>> {
    val result = mutableMapOf<Int, MutableList<ByteArray>>()
    // Works on a copy; the receiver is never modified.
    val mutableData = this.toMutableList()
    // An offset larger than the array throws NoSuchElementException.
    for (i in 0 until offset) {
        mutableData.removeFirst()
    }
    while (mutableData.isNotEmpty()) {
        val length = mutableData.removeFirst().toUnsignedInt()
        // A zero length or one longer than the remaining bytes ends parsing; entries already read
        // are kept.
        if (length == 0 || length > mutableData.size) {
            break
        }
        val type = mutableData.removeFirst().toUnsignedInt()
        // Length includes the type which was already removed,
        // therefore decremented by 1
        val data = mutableData.subList(0, length - 1)
        // Repeated types accumulate in packet order.
        result.getOrPut(type) { mutableListOf() }.add(data.toByteArray())
        // Removes the characters from the original list
        data.clear()
    }
    return result
}
