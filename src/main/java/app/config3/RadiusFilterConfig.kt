/*
 * Gson-bound switch for a radius filter plus its nested radius and time tables; every field has a
 * default.
 */
package app.config3

import com.google.gson.annotations.SerializedName

data class RadiusFilterConfig (
        @SerializedName("enabled")
        var enabled : Boolean = true,
        @SerializedName("radius")
        val radius: RadiusFilterRadiusConfig = RadiusFilterRadiusConfig(),
        @SerializedName("time")
        val time: RadiusFilterTimeConfig = RadiusFilterTimeConfig()
)
