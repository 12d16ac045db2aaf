/*
 * Runs six periodic checks from one scheduler thread that ticks once per second while started.
 * Each tick reads the elapsed-realtime clock and asks every TimedAction whether its interval has
 * passed. Due actions are posted to the main looper instead of running on the scheduler thread.
 * stop cancels the tick without interrupting one already running, and start replaces any earlier
 * tick.
 */
package app.background

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.util.logError
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TimingService(
    bluetoothLostCheckAction: Runnable,
    bluetoothRunningCheckAction: Runnable,
    locationRunningCheckAction: Runnable,
    triggerBacklogAction: Runnable,
    appResetCheckAction: Runnable,
    rs232RunningCheckAction: Runnable
) : Runnable {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var scheduledTask: ScheduledFuture<*>? = null
    private var running: Boolean = false

    private val bluetoothLostCheck = TimedAction(1000, bluetoothLostCheckAction)
    private val bluetoothRunningCheck = TimedAction(60 * 1000, bluetoothRunningCheckAction)
    private val locationRunningCheck = TimedAction(60 * 1000, locationRunningCheckAction)
    private val triggerBacklogCheck = TimedAction(60 * 1000, triggerBacklogAction)
    private val appResetCheck = TimedAction(1000, appResetCheckAction)
    private val rs232RunningCheck = TimedAction(60 * 1000, rs232RunningCheckAction)

    private val timedActions = arrayOf(
        bluetoothLostCheck,
        bluetoothRunningCheck,
        locationRunningCheck,
        triggerBacklogCheck,
        appResetCheck,
        rs232RunningCheck
    )

    private fun runDueActions() {
        // Checked on every tick, so a tick already running or queued when stop is called does
        // nothing.
        if(!running) return
        val time = SystemClock.elapsedRealtime()
        for (item in timedActions) {
            item.runIfDue(time)
        }
    }

    fun start() {
        running = true
        scheduledTask?.cancel(false)
        scheduledTask = executor.scheduleAtFixedRate(this, 1, 1, TimeUnit.SECONDS)
    }

    fun stop() {
        scheduledTask?.cancel(false)
        scheduledTask = null
        running = false
    }

    override fun run() {
        // Catching here matters because an exception escaping a scheduleAtFixedRate task
        // suppresses every later tick.
        try {
            runDueActions()
        } catch (ex: Exception) {
            logError("Error running timing micro service", ex, false)
        }
    }

    class TimedAction(private val intervalMillis: Long, private val action: Runnable) {
        /**
         * Starting at zero makes each action due on the first tick at which elapsed realtime is at
         * least its interval.
         */
        private var lastRunTime: Long = 0
        fun runIfDue(timestamp: Long) {
            val nextRunTime = lastRunTime + intervalMillis
            // The next run is measured from the tick that fired, not from a fixed schedule; with a
            // 60000 ms interval, a run at 61000 makes 121000 the next due time.
            if (timestamp >= nextRunTime) {
                // actions always run on the main thread
                Handler(Looper.getMainLooper()).post(action)
                lastRunTime = timestamp
            }
        }
    }
}
