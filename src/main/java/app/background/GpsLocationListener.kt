/*
 * Registers this listener for GPS fixes on the main looper. Each fix updates lastFixTime and goes
 * to locationCallback, while provider changes and start, stop and stale events go to
 * statusCallback. The running flag guards start and stop so that registration and removal pair up.
 * checkStale, which the caller must invoke from time to time, swaps a silent registration for a
 * fresh one.
 */
package app.background

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.util.logError

/**
 * Receives the phone's GPS fixes (GPS provider, once a second) and reports its status. While
 * started, a listener that has delivered no fix for STALE_TIME is registered again.
 */
class GpsLocationListener(
    context: Context,
    private val locationManager: LocationManager,
    private val statusCallback: (GpsStatus) -> Unit,
    private val locationCallback: (Location) -> Unit
) : LocationListener {

    enum class GpsStatus {
        STARTED, STOPPED, ENABLED, DISABLED, STALE
    }

    companion object {
        /**
         * Minimum time between fixes; the 0f distance passed with it means fixes arrive even when
         * standing still.
         */
        private const val MIN_TIME = 1000L
        private const val STALE_TIME = 60 * 1000L
    }

    private var running = false

    /**
     * elapsedRealtime of the last fix, or of the (re)start when none came since.
     */
    private var lastFixTime = 0L

    @SuppressLint("MissingPermission")
    private fun requestUpdates(): Boolean {
        return try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_TIME,
                0f,
                this,
                Looper.getMainLooper()
            )
            // Counting from registration keeps a fresh start from being reported stale before the
            // first fix can arrive.
            lastFixTime = SystemClock.elapsedRealtime()
            true
        } catch (ex: SecurityException) {
            logError("No permission for location updates", ex, false)
            // Without location permission nothing is registered and running stays false, so a
            // later start tries again.
            false
        }
    }

    /**
     * Calls while already started do nothing, so every trigger may call it.
     */
    fun start() {
        if (running) return
        running = requestUpdates()
        if (running) statusCallback(GpsStatus.STARTED)
    }

    fun stop() {
        if (!running) return
        running = false
        locationManager.removeUpdates(this)
        statusCallback(GpsStatus.STOPPED)
    }

    fun checkStale() {
        if (!running) return
        // Example: last fix at elapsed 100000 ms; at 159999 the difference is 59999 and nothing
        // happens, and from 160000 on STALE is reported.
        if (SystemClock.elapsedRealtime() - lastFixTime < STALE_TIME) return
        statusCallback(GpsStatus.STALE)
        locationManager.removeUpdates(this)
        // A failed re-registration leaves running false; a successful one sends no STARTED, only
        // the STALE before it.
        running = requestUpdates()
    }

    override fun onLocationChanged(location: Location) {
        lastFixTime = SystemClock.elapsedRealtime()
        locationCallback(location)
    }

    override fun onProviderEnabled(provider: String) {
        statusCallback(GpsStatus.ENABLED)
    }

    override fun onProviderDisabled(provider: String) {
        statusCallback(GpsStatus.DISABLED)
    }
}
