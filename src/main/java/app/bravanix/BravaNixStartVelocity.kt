/*
 * Holds one start speed per satellite count, read by Gson from snake_case keys, and picks one
 * through getSpeedForSatellites. The defaults do not rise as the satellite count increases.
 */
package app.bravanix

import com.google.gson.annotations.SerializedName

data class BravaNixStartVelocity(
    @SerializedName("sat_4_speed")
    var sat4Speed: Float = 28f,
    @SerializedName("sat_5_speed")
    var sat5Speed: Float = 16f,
    @SerializedName("sat_6_speed")
    var sat6Speed: Float = 16f,
    @SerializedName("sat_7_speed")
    var sat7Speed: Float = 14f,
    @SerializedName("sat_8_speed")
    var sat8Speed: Float = 14f,
    @SerializedName("sat_9_speed")
    var sat9Speed: Float = 12f
) {
    /**
     * Nine or more satellites use [sat9Speed]; fewer than five fall back to [sat4Speed].
     */
    fun getSpeedForSatellites(sats: Int): Float {
        // With 7 satellites the first two branches fail and sat7Speed, by default 14, is returned.
        // Counts below five return sat4Speed.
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
