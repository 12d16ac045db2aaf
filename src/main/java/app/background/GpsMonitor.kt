/*
 * Registers itself with the application context for PROVIDERS_CHANGED_ACTION between start and
 * stop. The registered flag keeps the calls paired, since unregistering a receiver that is not
 * registered throws.
 */
package app.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import app.config.MobileApp

/**
 * Calls onChange whenever a location provider is switched on or off.
 */
class GpsMonitor(
    private val app: MobileApp,
    private val locationManager: LocationManager,
    private val onChange: () -> Unit
) : BroadcastReceiver() {

    private var registered = false

    fun start() {
        if (registered) return
        registered = true
        app.registerReceiver(this, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    fun stop() {
        if (!registered) return
        registered = false
        app.unregisterReceiver(this)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // onChange gets no detail, so the caller has to query the location manager itself.
        if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
            onChange()
        }
    }
}
