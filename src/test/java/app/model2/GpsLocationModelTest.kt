/*
 * Checks GpsLocationModel.toBytes by reading its frame back: bits() unpacks the seven low bits of
 * each byte lowest first, and fields() cuts that string into consecutive widths, reversing each
 * slice so toInt(2) reads it highest bit first.
 */
package app.model2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The location packet: 7 bits a byte (lowest first, top bit set), 14-bit checksum, CRLF. */
@ExperimentalUnsignedTypes
class GpsLocationModelTest {

    /** Reads the frame's bytes back into one bit string, in the order the fields were written. */
    private fun bits(bytes: ByteArray) = bytes.joinToString("") { b -> (0..6).joinToString("") { "${(b.toInt() shr it) and 1}" } }

    private fun fields(bits: String, vararg widths: Int): List<Int> {
        var at = 0
        return widths.map { width -> bits.substring(at, at + width).reversed().toInt(2).also { at += width } }
    }

    @Test
    fun toBytes_packsTheFixWithItsChecksum() {
        // 2026-03-05T12:34:56Z, 52.5 N 13.25 E
        val fix = GpsLocationModel(212750, 52.5, 13.25, 10f, 90.5f, -34.5, 9, 1772714096000L, 3, 1000.0)
        val frame = fix.toBytes()

        assertEquals(26 + 2 + 2, frame.size)
        assertArrayEquals(byteArrayOf(13, 10), frame.copyOfRange(28, 30))
        assertTrue(frame.copyOfRange(0, 28).all { it.toInt() and 0x80 != 0 })

        // The 14 widths sum to 182 bits, which is all 26 data bytes; e.g. 52.5 × 600000 =
        // 31500000, 13.25 × 600000 = 7950000, and 12:34:56 is 12×3600 + 34×60 + 56 = 45296
        // seconds.
        val values = fields(bits(frame.copyOfRange(0, 26)), 24, 17, 1, 26, 1, 27, 11, 12, 1, 17, 4, 5, 8, 28)
        assertEquals(
            listOf(212750, 45296, 0, 31500000, 1, 7950000, 194, 905, 1, 345, 9, 5, 3, 151),
            values
        )
        val sum = frame.copyOfRange(0, 26).sumOf { it.toInt() and 0xff }
        // The checksum is the unsigned sum of those 26 bytes, kept to its low 14 bits.
        assertEquals(sum and 0x3fff, fields(bits(frame.copyOfRange(26, 28)), 14).single())
    }

    @Test
    fun toBytes_southWestAndOutOfRangeValues() {
        // A zero latitude counts as south, a zero longitude as east; a speed beyond 11 bits is capped
        val fix = GpsLocationModel(1, -0.5, 0.0, 200f, 0f, 0.0, 20, 0L, 0, 0.0)
        val values = fields(bits(fix.toBytes().copyOfRange(0, 26)), 24, 17, 1, 26, 1, 27, 11, 12, 1, 17, 4)
        // Speed 200 saturates at 2047 and 20 satellites at 15, the largest 11-bit and 4-bit
        // values.
        assertEquals(listOf(1, 0, 1, 300000, 1, 0, 2047, 0, 0, 0, 15), values)
    }
}
