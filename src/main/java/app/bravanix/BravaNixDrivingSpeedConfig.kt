/*
 * Holds one driving speed per satellite count, read by Gson from snake_case keys, and picks one
 * through getSpeedForSatellites. Every default is 3.
 */
package app.bravanix

import com.google.gson.annotations.SerializedName

data class BravaNixDrivingSpeedConfig(
    @SerializedName("sat_4_speed")
    var sat4Speed: Float = 3f,
    @SerializedName("sat_5_speed")
    var sat5Speed: Float = 3f,
    @SerializedName("sat_6_speed")
    var sat6Speed: Float = 3f,
    @SerializedName("sat_7_speed")
    var sat7Speed: Float = 3f,
    @SerializedName("sat_8_speed")
    var sat8Speed: Float = 3f,
    @SerializedName("sat_9_speed")
    var sat9Speed: Float = 3f
) {
    /**
     * Nine or more satellites use [sat9Speed]; fewer than five fall back to [sat4Speed].
     */
    fun getSpeedForSatellites(sats: Int): Float {
        // Branches are tested from top to bottom. For example, 12 satellites stops at the first
        // branch, while 3, 0 or a negative count falls through to sat4Speed.
        return when {
            sats >= 9 -> sat9Speed
            sats == 8 -> sat8Speed
            sats == 7 -> sat7Speed
            sats == 6 -> sat6Speed
            sats == 5 -> sat5Speed
            else -> sat4Speed
        }
    }
}
