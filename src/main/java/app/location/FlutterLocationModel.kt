/*
 * Holds one location reading as eight private values that Gson writes and reads under fixed JSON
 * keys, and gives it value equality, hashing and a readable string. The fields have no getters, so
 * outside the class they are reached only through reflection such as Gson's.
 */
package app.location

import com.google.gson.annotations.SerializedName

class FlutterLocationModel(
    latitude: Double,
    longitude: Double,
    bearing: Float,
    altitude: Double,
    speed: Float,
    timestamp: Long,
    satellites: Int,
    accuracy: Float
) {

    /**
     * Each constructor parameter is copied into a same-named private field, which carries its JSON
     * key through SerializedName.
     */
    @SerializedName("latitude")
    private val latitude = latitude

    @SerializedName("longitude")
    private val longitude = longitude

    @SerializedName("bearing")
    private val bearing = bearing

    @SerializedName("altitude")
    private val altitude = altitude

    @SerializedName("speed")
    private val speed = speed

    @SerializedName("timestamp")
    private val timestamp: Long = timestamp

    @SerializedName("satellites")
    private val satellites: Int = satellites

    @SerializedName("accuracy")
    private val accuracy: Float = accuracy

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlutterLocationModel) return false

        // Floating fields are compared with compareTo, not ==, so NaN equals NaN and 0.0 differs
        // from -0.0, which matches how their hashCode behaves.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false
        if (bearing.compareTo(other.bearing) != 0) return false
        if (altitude.compareTo(other.altitude) != 0) return false
        if (speed.compareTo(other.speed) != 0) return false
        if (timestamp != other.timestamp) return false
        if (satellites != other.satellites) return false
        if (accuracy.compareTo(other.accuracy) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds each field's hash in with the usual multiply-by-31 step; Int overflow wraps
        // silently, and the fields used here match those in equals exactly.
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + bearing.hashCode()
        result = 31 * result + altitude.hashCode()
        result = 31 * result + speed.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + satellites
        result = 31 * result + accuracy.hashCode()
        return result
    }

    override fun toString(): String {
        return "FlutterLocationModel(latitude=$latitude, longitude=$longitude, bearing=$bearing, altitude=$altitude, speed=$speed, timestamp=$timestamp, satellites=$satellites, accuracy=$accuracy)"
    }
}
