/*
 * Every check, scheduled or requested, goes through run() on the one executor thread, so checks
 * never overlap and a requested check waits behind a running one. start sets up the repeating run
 * and stop cancels it. The executor itself stays alive, so start can be called again later.
 */
package app.background

import app.di.AppComponent
import app.model2.ConnectionState
import app.util.logError
import connection.ConnectionChecker
import connection.InternetConnectionChecker
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Checks whether the server is reachable, at start, every checkInternetInterval seconds and on
 * request, and reports the result to callback. No check runs while there is no network at all.
 */
class ConnectionMonitor(
    private val serviceLocator: AppComponent,
    private val callback: (Boolean) -> Unit
) : Runnable {

    private val checker: ConnectionChecker = InternetConnectionChecker(serviceLocator)

    /**
     * The checks block until the server answers, so they run on this thread, one at a time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var scheduledTask: ScheduledFuture<*>? = null

    fun start() {
        scheduledTask?.cancel(false)
        val interval = serviceLocator.settings.head().getConfig().checkInternetInterval.toLong()
        // The fixed delay counts from the end of each check, so a slow server does not pile up
        // runs. The interval is read only here, so a changed config needs another start. A zero or
        // negative interval makes this call throw.
        scheduledTask = executor.scheduleWithFixedDelay(this, 0, interval, TimeUnit.SECONDS)
    }

    fun stop() {
        scheduledTask?.cancel(false)
        scheduledTask = null
    }

    fun requestConnectionCheck() {
        executor.execute(this)
    }

    override fun run() {
        if (serviceLocator.connectionStatus == ConnectionState.DISCONNECTED) return
        try {
            callback(checker.checkInternet())
        } catch (ex: Exception) {
            // Catching here keeps the repeating schedule alive, since an exception escaping run
            // would end it; the callback is skipped for that round.
            logError("Error checking internet connection", ex, false)
        }
    }
}
