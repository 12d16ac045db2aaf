package app.util

import android.location.Location
import kotlin.math.roundToInt

/**
 * Converts this location to a string which is suitable for debugging.
 */
internal fun Location.toDebugString() =
    "(${latitude.toFloat()}, ${longitude.toFloat()} ${
        String.format(
            "%.2f",
            speed
        )
    }m/s ts: ${time} sat: ${extras?.getInt("satellites", 0) ?: 0} bear: ${bearing.roundToInt()} acc: ${accuracy.roundToInt()})"
