package app.model2

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.util.toBitBytes
import app.util.toBitString
import java.util.Calendar
import java.util.TimeZone
import kotlin.ExperimentalUnsignedTypes
import kotlin.math.abs
import kotlinx.android.parcel.Parcelize

/**
 * Room stores each fix in location_backlog keyed by timestamp, so two fixes with the same
 * millisecond cannot both be stored. Speed is scaled by 1.94384, the m/s to knots factor: 5 m/s
 * gives 97 tenths of a knot.
 */
@ExperimentalUnsignedTypes
@Entity(tableName = "location_backlog")
@Parcelize
data class GpsLocationModel(
    @ColumnInfo(name = "device-id") val deviceId: Int,
    @ColumnInfo(name = "latitude") val latitude: Double,
    @ColumnInfo(name = "longitude") val longitude: Double,
    @ColumnInfo(name = "speed") val speed: Float,
    @ColumnInfo(name = "orientation") val orientation: Float,
    @ColumnInfo(name = "height") val height: Double,
    @ColumnInfo(name = "satellites") val satellites: Int,
    @ColumnInfo(name = "timestamp") @PrimaryKey val timestamp: Long,
    @ColumnInfo(name = "info") val info: UByte,
    @ColumnInfo(name = "mileage") val mileage: Double
) : Parcelable {

    /**
     * Packs the location into a bit string (field widths in bits):
     * device id (24), seconds past UTC midnight (17),
     * latitude sign (1 when zero or south) and magnitude in 1/600000 degrees (26),
     * longitude sign (1 when zero or east) and magnitude in 1/600000 degrees (27),
     * speed in 0.1 knots (11), heading in 0.1 degrees (12),
     * altitude sign (1 when negative) and magnitude in tenths (17),
     * satellites (4), day of month (5), additional info (8), mileage counter (28).
     * A 14 bit checksum over the byte values and a CRLF follow.
     */
    fun toBytes(): ByteArray {
        // Calculate time and day
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The timestamp is epoch milliseconds and is read in UTC, so the seconds and the day do
        // not depend on the device time zone.
        calendar.timeInMillis = timestamp
        val sec = calendar.get(Calendar.SECOND)
        val minute = calendar.get(Calendar.MINUTE)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // This is at most 86399, which fits the 17 bit field (limit 131071).
        val time = sec + minute * 60 + hour * 60 * 60
        // The day of the month is 1 to 31, which fits 5 bits.
        val day = calendar.get(Calendar.DATE)

        // Create single long bit string
        val bits = (
            toBitString(deviceId, 24)
            + toBitString(time, 17)
            + (if (latitude <= 0.0) "1" else "0")
            + toBitString((abs(latitude) * 600000).toInt(), 26)
            + (if (longitude >= 0.0) "1" else "0")
            + toBitString((abs(longitude) * 600000).toInt(), 27)
            + toBitString((speed * 1.94384 * 10).toInt(), 11)
            + toBitString((orientation * 10).toInt(), 12)
            + (if (height < 0.0) "1" else "0")
            + toBitString((abs(height) * 10).toInt(), 17)
            + toBitString(satellites, 4)
            + toBitString(day, 5)
            + toBitString(info.toInt(), 8)
            + toBitString((mileage / 6.58488889).toInt(), 28)
        )
        val bitBytes = toBitBytes(bits)

        // Calculate checksum
        var checksum = 0
        for (byte in bitBytes) {
            // Byte is signed, so each byte is read as unsigned before adding. For example, 0xFF
            // plus 0x01 gives 256, not 0.
            checksum += byte.toUByte().toInt()
        }
        val checksumString = toBitString(checksum, 14, true)
        val checksumBytes = toBitBytes(checksumString)

        // The frame is the packed fields, then the checksum bytes, then CRLF.
        return bitBytes + checksumBytes + "\r\n".toByteArray()
    }
}
