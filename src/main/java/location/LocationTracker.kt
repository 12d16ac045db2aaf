/*
 * Keeps the last location and GPS status and pushes every update to all registered listeners, so a
 * listener added late starts with the current state.
 */
package location

import android.location.Location
import app.background.GpsLocationListener

class LocationTracker {
    private val listeners = mutableListOf<LocationTrackerListener>()

    private var location: Location? = null
    private var status: GpsLocationListener.GpsStatus? = null

    fun addListener(listener: LocationTrackerListener) {
        listeners.add(listener)
        // Cached values are replayed at once, location before status; a value that has not been
        // received yet is not sent.
        location?.let { listener.onLocationChanged(it) }
        status?.let { listener.onStatusChanged(it) }
    }

    fun updateLocation(location: Location) {
        this.location = location
        listeners.forEach { it.onLocationChanged(location) }
    }

    fun removeListener(listener: LocationTrackerListener) {
        listeners.remove(listener)
    }

    fun updateStatus(status: GpsLocationListener.GpsStatus) {
        this.status = status
        listeners.forEach { it.onStatusChanged(status) }
    }
}
