/*
 * Checks the bit-string helpers. toBitString writes a value lowest bit first, clamped to the
 * width's maximum or, with overflow, masked; toBitBytes packs each 7 bits, reversed, into a byte
 * with bit 7 set.
 */
package app.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalUnsignedTypes::class)
class BitStringTest {
    @Test
    fun valuesBecomeSevenBitFramesLowestBitFirst() {
        // 5 in 4 bits, lowest bit first; 20 clamps to 15 unless it may overflow (then it is masked to 4)
        assertEquals("1010", 5.toBitString(4))
        assertEquals("1111", 20.toBitString(4))
        // 20 and 0xF is 4, binary 0100, written lowest bit first.
        assertEquals("0010", 20.toBitString(4, overflow = true))
        // every 7 bits become one byte with the high bit set, the bits reversed
        assertArrayEquals(byteArrayOf(0x85.toByte(), 0x80.toByte()), ("1010000" + "0000000").toBitBytes())
    }

    @Test(expected = IllegalArgumentException::class)
    fun aFrameThatIsNotAMultipleOfSevenBitsIsRefused() {
        "101".toBitBytes()
    }
}
