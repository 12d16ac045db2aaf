/*
 * Six integer radius thresholds bound by Gson to the keys sat_4_radius through sat_9_radius.
 */
package app.config3

import com.google.gson.annotations.SerializedName

/**
 * Defaults shrink as the key number rises, from 250 at sat_4 to 30 at sat_9, and every field is a
 * var that callers can overwrite.
 */
data class RadiusFilterRadiusConfig(
        @SerializedName("sat_4_radius")
        var sat4Radius : Int = 250,
        @SerializedName("sat_5_radius")
        var sat5Radius : Int = 75,
        @SerializedName("sat_6_radius")
        var sat6Radius : Int = 50,
        @SerializedName("sat_7_radius")
        var sat7Radius : Int = 40,
        @SerializedName("sat_8_radius")
        var sat8Radius : Int = 35,
        @SerializedName("sat_9_radius")
        var sat9Radius : Int = 30
)
