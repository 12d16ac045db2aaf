/*
 * Holds one unsigned start time per satellite count, read by Gson from snake_case keys, and picks
 * one through getTimeForSatellites.
 */
package app.bravanix

import com.google.gson.annotations.SerializedName
import kotlin.ExperimentalUnsignedTypes

/**
 * This opt-in annotation marks the class as depending on Kotlin's unsigned types, since its fields
 * are UInt.
 */
@ExperimentalUnsignedTypes
data class BravaNixStartTimeConfig(
    @SerializedName("sat_4_time")
    var sat4Time: UInt = 268435455u,
    @SerializedName("sat_5_time")
    var sat5Time: UInt = 16383u,
    @SerializedName("sat_6_time")
    var sat6Time: UInt = 4095u,
    @SerializedName("sat_7_time")
    var sat7Time: UInt = 1023u,
    @SerializedName("sat_8_time")
    var sat8Time: UInt = 255u,
    @SerializedName("sat_9_time")
    var sat9Time: UInt = 63u
) {
    /**
     * Nine or more satellites use [sat9Time]; fewer than five fall back to [sat4Time].
     */
    fun getTimeForSatellites(sats: Int): UInt {
        // Branches are tested from top to bottom, so 10 satellites returns sat9Time and 2 returns
        // sat4Time.
        return when {
            sats >= 9 -> sat9Time
            sats == 8 -> sat8Time
            sats == 7 -> sat7Time
            sats == 6 -> sat6Time
            sats == 5 -> sat5Time
            else -> sat4Time
        }
    }
}
