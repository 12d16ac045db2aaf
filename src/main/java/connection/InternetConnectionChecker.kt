/*
 * Decides whether the network really reaches the internet by asking the locator's time source for
 * a timestamp and treating a non-zero one as success. checkInternet blocks the calling thread on a
 * monitor until the promise's success or fail callback sets the done flag. Along the way it uses
 * the server time to seed ElapsedClock, or warns when the two differ. updateConnectionState wraps
 * it in a throttle: it acts only while the shared connection status is CONNECTED, and at most once
 * per configured interval it sets that status to CONNECTED or CONNECTED_NO_INTERNET.
 */
package connection

import android.os.SystemClock
import app.core.ElapsedClock
import app.di.AppComponent
import app.model2.ConnectionState
import app.util.logDebug
import app.util.logWarning
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class InternetConnectionChecker(private val serviceLocator: AppComponent) : ConnectionChecker
{
    // Elapsed-realtime milliseconds of the last throttled check; starting at zero lets the first
    // call through as soon as uptime exceeds the interval.
    private var lastCheckTime: Long = 0

    override fun checkInternet(): Boolean
    {
        val startTime = SystemClock.elapsedRealtime()

        val monitor = Object()
        val internetRes = AtomicBoolean()
        // Set with the result, so a callback that fires before the wait below is not lost.
        val done = AtomicBoolean()
        val promise = serviceLocator.timeSource.fetchTimestamp().promise
        promise.success { result ->
            logDebug("ResultReceived")
            result!!.let {
                if (it.timestamp != 0L)
                {
                    internetRes.set(true)
                    val fixedTime = ElapsedClock.currentTimeOrNull()
                    if (fixedTime != null)
                    {
                        // The threshold is 60000 ms: a 90000 ms gap is logged as 90 s, while a
                        // 30000 ms gap passes silently.
                        if (abs(fixedTime - it.timestamp) > 1000 * 60)
                            logWarning("Large time difference between fixed and server time (${abs(fixedTime - it.timestamp) / 1000} s)")
                    }
                    else
                    {
                        // No reference time yet, take the server's
                        ElapsedClock.setFixedTime(it.timestamp)
                    }
                }
                else
                    internetRes.set(false)
            }
            synchronized(monitor)
            {
                done.set(true)
                monitor.notifyAll()
            }
        }.fail { _ ->
            internetRes.set(false)
            synchronized(monitor)
            {
                done.set(true)
                monitor.notifyAll()
            }
        }

        // Block until one of the callbacks above has signalled the monitor
        synchronized(monitor)
        {
            while (!done.get())
                monitor.wait()
        }

        logDebug("Took ${SystemClock.elapsedRealtime() - startTime} ms to check internet (${internetRes.get()})")
        // Only a success raises the status here; a failure is left for updateConnectionState to
        // record.
        if (internetRes.get())
            serviceLocator.connectionStatus = ConnectionState.CONNECTED
        return internetRes.get()
    }

    // Synchronized so concurrent callers cannot run overlapping checks or race on lastCheckTime.
    @Synchronized
    override fun updateConnectionState()
    {
        if (serviceLocator.connectionStatus != ConnectionState.CONNECTED)
        {
            return
        }
        // The interval setting is in seconds: a value of 30 allows a new check once 30000 ms have
        // passed since lastCheckTime.
        if (SystemClock.elapsedRealtime() - lastCheckTime >=
            serviceLocator.settings.head().getConfig().checkInternetInterval * 1000L
        )
        {
            serviceLocator.connectionStatus =
                if (!checkInternet())
                    ConnectionState.CONNECTED_NO_INTERNET
                else
                    ConnectionState.CONNECTED
            lastCheckTime = SystemClock.elapsedRealtime()
            logDebug("Checked Internet")
        }
    }
}
