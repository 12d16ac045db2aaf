/*
 * Base for packets that are encoded into a compact byte frame. Subclasses supply typeCode. toBytes
 * combines it with the packet id, the device id and the seconds since the start of the UTC year,
 * pads the bits, appends a checksum and ends the frame with CR LF.
 */
package net.ixvevel

import app.config.MobileApp
import app.core.ElapsedClock
import app.util.toBitBytes
import app.util.toBitString
import java.util.Calendar
import java.util.TimeZone

abstract class Packet(
    private val packetId: String,
    val timestamp: Long,
    private val deviceId: Int
) {
    // Uses the current time and the device id from the stored settings (0 if unavailable)
    constructor(packetId: String) : this(
        packetId,
        ElapsedClock.currentTime(),
        MobileApp.currentServiceLocator()?.settings?.head()?.getAuthentication()?.getDeviceId() ?: 0
    )

    /**
     * Gibt den eigenen Paket Typ zurück
     * @return Type des Pakets
     */
    abstract val typeCode : String

    /**
     * Convertiert Packet Informationen in Bytes
     */
    fun toBytes() : ByteArray? {

        // Encoding needs an id of exactly two characters and a non-zero device id; otherwise null
        // is returned.
        if (packetId.length != 2)
            return null

        if (deviceId == 0)
            return null

        // Truncates the timestamp to midnight on 1 January of its UTC year.
        var epoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        epoch.timeInMillis = timestamp
        epoch[Calendar.MILLISECOND] = 0
        epoch[Calendar.SECOND] = 0
        epoch[Calendar.MINUTE] = 0
        epoch[Calendar.HOUR_OF_DAY] =0
        epoch[Calendar.DAY_OF_YEAR] = 1

        val delta = timestamp - epoch.timeInMillis
        // Seconds into the year; the largest value, 366 × 86400 = 31,622,400, fits the 25-bit
        // field below, since 2^25 = 33,554,432.
        val deltaTimestamp = (delta / 1000)

        // The fields have widths 5, 24, 25, 8 and 8, and the second id character comes before the
        // first.
        var data = 1.toBitString(5) + deviceId.toBitString(24) + deltaTimestamp.toInt().toBitString(25) + packetId.codePointAt(1).toBitString(8) + packetId.codePointAt(0).toBitString(8) + typeCode

        // Pads with 1 bits to a multiple of 7, so 70 bits plus a 3-bit type code gives 73, which
        // is padded to 77.
        while (data.length % 7 != 0)
            data += "1"

        var bytePayload = data.toBitBytes()
        // Clears the top bit of the first byte.
        bytePayload[0] = (bytePayload[0].toInt() and 0x7F).toByte()

        // Sums the unsigned byte values, so bytes 0x7F and 0xFF add up to 382.
        var checksum = 0
        bytePayload.forEach {
            checksum += (it.toInt() and 0xFF)
        }

        bytePayload += checksum.toBitString(14, true).toBitBytes()
        return bytePayload + "\r\n".toByteArray()
    }

}
