package location

import android.location.Location
import app.background.GpsLocationListener

/**
 * Receives the fixes and GPS status changes that [LocationTracker] fans out.
 */
interface LocationListener2 {
    fun onLocationChanged(location: Location)
    fun onStatusChanged(status: GpsLocationListener.GpsStatus)
}
