package app.model2

import android.os.Parcel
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

/**
 * Room stores each fix in location_backlog keyed by timestamp, so two fixes with the same
 * millisecond cannot both be stored. Speed is scaled by 1.94384, the m/s to knots factor: 5 m/s
 * gives 97 tenths of a knot.
 */
@ExperimentalUnsignedTypes
@Entity(tableName = "location_backlog")
data class GpsLocationModel(
    @ColumnInfo(name = "device-id") val deviceId: Int,
    @ColumnInfo(name = "latitude") val latitude: Double,
    @ColumnInfo(name = "longitude") val longitude: Double,
    @ColumnInfo(name = "speed") val speed: Float,
    @ColumnInfo(name = "orientation") val orientation: Float,
    @ColumnInfo(name = "height") val height: Double,
    @ColumnInfo(name = "satellites") val satellites: Int,
    @ColumnInfo(name = "timestamp") @PrimaryKey val timestamp: Long,
    @ColumnInfo(name = "info") val info: Int,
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
            deviceId.toBitString(24)
            + time.toBitString(17)
            + (if (latitude <= 0.0) "1" else "0")
            + (abs(latitude) * 600000).toInt().toBitString(26)
            + (if (longitude >= 0.0) "1" else "0")
            + (abs(longitude) * 600000).toInt().toBitString(27)
            + (speed * 1.94384 * 10).toInt().toBitString(11)
            + (orientation * 10).toInt().toBitString(12)
            + (if (height < 0.0) "1" else "0")
            + (abs(height) * 10).toInt().toBitString(17)
            + satellites.toBitString(4)
            + day.toBitString(5)
            + info.toBitString(8)
            + (mileage / 6.58488889).toInt().toBitString(28)
        )
        val bitBytes = bits.toBitBytes()

        // Calculate checksum
        var checksum = 0
        for (byte in bitBytes) {
            // Byte is signed, so each byte is read as unsigned before adding. For example, 0xFF
            // plus 0x01 gives 256, not 0.
            checksum += byte.toUByte().toInt()
        }
        val checksumString = checksum.toBitString(14, true)
        val checksumBytes = checksumString.toBitBytes()

        // The frame is the packed fields, then the checksum bytes, then CRLF.
        return bitBytes + checksumBytes + "\r\n".toByteArray()
    }

    // Parcelable written out by hand: @Parcelize does not run under Maven's Kotlin plugin
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(deviceId)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeFloat(speed)
        parcel.writeFloat(orientation)
        parcel.writeDouble(height)
        parcel.writeInt(satellites)
        parcel.writeLong(timestamp)
        parcel.writeInt(info)
        parcel.writeDouble(mileage)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GpsLocationModel> {
            override fun createFromParcel(parcel: Parcel) = GpsLocationModel(
                parcel.readInt(), parcel.readDouble(), parcel.readDouble(), parcel.readFloat(), parcel.readFloat(),
                parcel.readDouble(), parcel.readInt(), parcel.readLong(), parcel.readInt(), parcel.readDouble()
            )

            override fun newArray(size: Int): Array<GpsLocationModel?> = arrayOfNulls(size)
        }
    }
}
