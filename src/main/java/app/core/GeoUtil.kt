/*
 * Wraps Location.distanceBetween for a single distance.
 */
package app.core

import android.location.Location

object GeoUtil {
    /**
     * Distance in metres between two points given in degrees (WGS84 ellipsoid).
     */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val result = FloatArray(1)
        // The distance lands in result[0]; a one-element array leaves out the bearings.
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0]
    }
}
