/*
 * Polls doiMessageChecker on the given handler thread in a self-posting chain: run posts the next
 * run, then polls. The two callbacks passed to check switch between the configured interval
 * (fastMode false) and a fixed interval (fastMode true). Only a switch reposts the chain, through
 * scheduleNext, which drops the run already queued by run() so the new delay applies at once.
 */
package app.background

import android.os.Handler
import android.os.HandlerThread
import app.di.AppComponent
import app.model2.ConnectionState

class DoiPollScheduler(
    private val serviceLocator: AppComponent,
    private val handlerThread: HandlerThread
) : Runnable {

    private val handler = Handler(handlerThread.getLooper())
    private var fastMode = false

    /**
     * With afterInterval false, the next poll runs after 10 ms. Otherwise it waits for the interval
     * of the current mode. Pending runs are removed first so only one chain exists.
     */
    private fun scheduleNext(afterInterval: Boolean) {
        handler.removeCallbacks(this)
        handler.postDelayed(
            this,
            if (afterInterval) getDelayMillis() else 10L
        )
    }

    private fun getDelayMillis(): Long {
        return if (!fastMode) {
            // The configured interval is in seconds, e.g. 30 gives 30000 ms.
            serviceLocator.settings.head().getConfig().pollDoiInterval * 1000L
        } else {
            // Fast mode ignores the config and always waits one minute.
            60000L
        }
    }

    fun pollState() {
        // don't do anything if there is a disconnect
        if (serviceLocator.connectionStatus == ConnectionState.DISCONNECTED) {
            return
        }
        // Each callback reschedules only when the mode actually changes, so the new interval takes
        // effect without waiting out the old delay.
        serviceLocator.doiMessageChecker.check(
            {
                if (fastMode) {
                    fastMode = false
                    scheduleNext(true)
                }
            },
            {
                if (!fastMode) {
                    fastMode = true
                    scheduleNext(true)
                }
            }
        )
    }

    fun start() {
        // A short first delay; calling start twice still leaves one chain, because scheduleNext
        // removes the pending run first.
        scheduleNext(false)
    }

    fun stop() {
        // Removes only the queued run; pollState can still be called directly.
        handler.removeCallbacks(this)
    }

    override fun run() {
        // Posted before polling, so a disconnected state skips the poll but keeps the schedule
        // running.
        handler.postDelayed(this, getDelayMillis())
        pollState()
    }

}
