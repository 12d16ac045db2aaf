/*
 * Reports battery capacity and charging state through the remote API, once at start() and then
 * every ten minutes on the given handler thread, until stop() removes the pending run.
 */
package app.background

import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import app.di.AppComponent

class BatteryReporter(
    private val serviceLocator: AppComponent,
    private val batteryManager: BatteryManager,
    private val handlerThread: HandlerThread
) : Runnable {

    private val handler = Handler(handlerThread.getLooper())

    private fun reportBatteryStatus() {
        serviceLocator.remoteApi.reportDiagnostics(
            "batteryLevel" to batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            "chargerConnected" to batteryManager.isCharging
        )
    }

    fun start() {
        // Clearing any queued run first means a repeated start() still leaves a single reporting
        // chain.
        handler.removeCallbacks(this)
        handler.post(this)
    }

    fun stop() {
        handler.removeCallbacks(this)
    }

    override fun run() {
        // The next run is queued before the report is sent; 600 * 1000 ms is ten minutes.
        handler.postDelayed(this, 600 * 1000L)
        reportBatteryStatus()
    }

}
