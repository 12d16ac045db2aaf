/*
 * Holds a latitude and longitude that Gson maps to the short JSON keys lat and lon, with read-only
 * getters and value equality.
 */
package app.model2

import com.google.gson.annotations.SerializedName

class CoordinateModel(latitude: Double, longitude: Double) {

    @SerializedName("lat")
    private val latitude: Double = latitude

    fun getLatitude(): Double {
        return latitude
    }

    fun getLongitude(): Double {
        return longitude
    }

    @SerializedName("lon")
    private val longitude: Double = longitude

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CoordinateModel) return false

        // compareTo makes NaN equal to NaN and 0.0 unequal to -0.0, keeping equals consistent with
        // the Double hashCode used below.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun toString(): String {
        return "CoordinateModel(latitude=$latitude, longitude=$longitude)"
    }

}
