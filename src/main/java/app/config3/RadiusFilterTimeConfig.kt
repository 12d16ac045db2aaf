/*
 * Six integer time thresholds bound by Gson to the keys sat_4_time through sat_9_time, parallel to
 * the radius table.
 */
package app.config3

import com.google.gson.annotations.SerializedName

/**
 * Defaults fall from 28 at sat_4 to 6 at sat_9, and all fields are mutable.
 */
data class RadiusFilterTimeConfig(
        @SerializedName("sat_4_time")
        var sat4Time : Int = 28,
        @SerializedName("sat_5_time")
        var sat5Time : Int = 14,
        @SerializedName("sat_6_time")
        var sat6Time : Int = 12,
        @SerializedName("sat_7_time")
        var sat7Time : Int = 10,
        @SerializedName("sat_8_time")
        var sat8Time : Int = 8,
        @SerializedName("sat_9_time")
        var sat9Time : Int = 6
)
