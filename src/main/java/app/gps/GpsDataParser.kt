/*
 * Decodes binary GPS frames into ImtpLocationModel objects for the callback set through
 * setCallback. processData screens a two-byte header and hands a copy to parseImtp, which checks
 * length and checksum, unpacks bit fields, stamps a UTC time and drops fixes too far from
 * ElapsedClock's time or with fewer than 3 satellites. With no callback set, frames are still
 * parsed but not delivered.
 */
package app.gps

import app.core.Callback
import app.core.ElapsedClock
import app.model2.ImtpLocationModel
import app.util.logDebug
import java.util.Arrays
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

class GpsDataParser : GpsDataSource {
    private var callback: Callback<ImtpLocationModel>? = null

    override fun setCallback(callback: Callback<ImtpLocationModel>?) {
        this.callback = callback
    }

    override fun processData(data: ByteArray) {
        if (data.size < 2) {
            return
        }
        // Bytes 0 and 1 form an unsigned big-endian value; any other tag than 84 is ignored
        // without a log.
        val headerTag = ((data[0].toInt() and 0xff shl 8) or (data[1].toInt() and 0xff))
        if (headerTag == 84) {
            parseImtp(data.copyOf())
        }
    }

    private fun parseImtp(rawData: ByteArray) {
        if (rawData.size < 24) {
            logDebug("Imtp not long enough")
            return
        }
        var checksum = 0
        // Sums bytes 0 through 20 and keeps the low 8 bits, e.g. a sum of 0x1A3 must match 0xA3 in
        // byte 21.
        for (i in 0..20) {
            checksum += rawData[i].toInt() and 0xff
        }
        checksum = checksum and 0xff
        if (checksum != (rawData[21].toInt() and 0xff)) {
            logDebug("Invalid Checksum")
            return
        }
        // From here imtpData[i] is rawData[i + 4].
        val imtpData = Arrays.copyOfRange(rawData, 4, rawData.size)
        // parse imtp data
        val dAB = imtpData[0].toInt() and 0xff
        val ns = dAB and 0x80 != 0
        val ew = dAB and 0x40 != 0
        val day = dAB and 0x3E shr 1
        // A 17-bit second count: the low bit of byte 0 is bit 16, followed by two full bytes, so
        // it ranges 0 to 131071.
        val secs = dAB and 0x01 shl 16 or ((imtpData[1].toInt() and 0xff) shl 8) or (imtpData[2].toInt() and 0xff)
        val sat = imtpData[3].toInt() and 0xff and 0x3f
        val latitude = ((if (ns) -1 else 1) * ((imtpData[3].toInt() and 0xff and 0xc0 shl 18)
            or ((imtpData[4].toInt() and 0xff) shl 16) or ((imtpData[5].toInt() and 0xff) shl 8) or (imtpData[6].toInt() and 0xff))).toDouble() / 600000
        val longitude = ((if (ew) 1 else -1) * ((imtpData[7].toInt() and 0xff shl 19)
            or ((imtpData[8].toInt() and 0xff) shl 11) or ((imtpData[9].toInt() and 0xff) shl 3) or (imtpData[10].toInt() and 0xff and 7))).toDouble() / 600000
        val direction = ((imtpData[10].toInt() and 0xff and 0xf8 shl 3) or (imtpData[11].toInt() and 0xff and 0x3f)) / 10
        val heightNegative = imtpData[11].toInt() and 0xff and 0x80 != 0
        val height = (if (heightNegative) -1 else 1) * ((imtpData[11].toInt() and 0xff and 0x40 shl 10)
            or ((imtpData[12].toInt() and 0xff) shl 8) or (imtpData[13].toInt() and 0xff)) / 10.0
        val speedKph = ((imtpData[14].toInt() and 0xff shl 3) or (imtpData[15].toInt() and 0xff and 7)) * 0.1852
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c[Calendar.HOUR_OF_DAY] = 0
        c[Calendar.MINUTE] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
        c[Calendar.DAY_OF_MONTH] = day
        // Calendar is lenient by default, so seconds past 59 roll over: secs 3725 gives 01:02:05
        // on the given day of the current month and year.
        c[Calendar.SECOND] = secs
        val sysTime = ElapsedClock.currentTime()
        val time = c.timeInMillis
        val timeDiff = abs(sysTime - time)
        // Because of abs, fixes too far ahead of the clock are dropped just like old ones.
        if (timeDiff > 600000) {
            logDebug("Don't use location because it is too old")
            return
        }
        val model = ImtpLocationModel(c.timeInMillis, latitude, longitude, height, direction, sat, speedKph / 3.6)
        if (sat < 3) {
            logDebug("Received location with not enough sat -> discarding")
        } else {
            logDebug(model)
            callback?.onResult(model)
        }
    }
}
