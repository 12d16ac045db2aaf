/*
 * Two callbacks for a consumer: one takes each new Location, the other each
 * GpsLocationListener.GpsStatus.
 */
package location

import android.location.Location
import app.background.GpsLocationListener

/**
 * Receives the fixes and GPS status changes that [LocationTracker] fans out.
 */
interface LocationTrackerListener {
    fun onLocationChanged(location: Location)
    fun onStatusChanged(status: GpsLocationListener.GpsStatus)
}
