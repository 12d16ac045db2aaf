/*
 * Lets a test act as the Dart program on the engine the app started. call() sends a method call
 * into a native channel and returns a Reply that the app fills in from whichever thread answers;
 * await() polls it with waitFor. handleCalls() installs a handler on the flutter channel that
 * keeps each incoming call in calls while ready is true and answers notImplemented otherwise.
 * listen() subscribes to an event stream and collects its events. All collections are
 * copy-on-write and the reply fields are volatile, because the app may answer off the test thread.
 */
package app.devicedata

import android.os.Looper
import app.config.MobileApp
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

const val DEVICEDATA = "de.draritra.gpsaugemobile/devicedata"
const val TAB_DEVICEDATA = "de.draritra.gpsaugemobile/gpsaugetab_devicedata"
const val FLUTTER = "de.draritra.gpsaugemobile/flutter"

/** The test plays the Dart program on the engine the app started (the Flutter stand-in's Dart side). */
class DartSide(private val app: MobileApp) {
    /**
     * Read again on every use; the app must already have started its engine.
     */
    val executor get() = app.flutterEngine!!.dartExecutor

    /**
     * kind stays none until one of the three callbacks runs; for an error, value holds the error
     * message.
     */
    class Reply : MethodChannel.Result {
        @Volatile var kind = "none"
        @Volatile var value: Any? = null
        override fun success(result: Any?) { value = result; kind = "success" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorMessage; kind = "error" }
        override fun notImplemented() { kind = "notImplemented" }
    }

    /**
     * Returns at once; if the app answers later, kind may still be none.
     */
    fun call(method: String, args: Any? = null, channel: String = DEVICEDATA) =
        Reply().also { executor.invokeMethodFromDart(channel, method, args, it) }

    /** Calls a method and waits for its reply (from any thread). */
    fun await(method: String, args: Any? = null, channel: String = DEVICEDATA): Any? {
        val reply = call(method, args, channel)
        // The loop also idles the main looper, so replies that the app posts there can arrive.
        waitFor("reply to $method") { reply.kind != "none" }
        return reply.value
    }

    /** The calls the app makes into Dart: kept and answered success, or notImplemented while not ready. */
    val calls = CopyOnWriteArrayList<MethodCall>()
    /**
     * While false, calls from the app are refused as notImplemented and not kept.
     */
    @Volatile var ready = true

    fun handleCalls() = executor.setDartMethodCallHandler(FLUTTER) { call, result ->
        if (ready) { calls += call; result.success(null) } else result.notImplemented()
    }

    /** The events dispatched through callFlutter, by their method name. */
    fun events() = calls.filter { it.method == "callFlutter" }.map { (it.arguments as Map<*, *>)["method"] }

    /**
     * Fails the test at once if no stream handler is registered for the channel.
     */
    fun listen(channel: String) = CopyOnWriteArrayList<Any?>().also { events ->
        if (!executor.listenFromDart(channel, null, EventChannel.EventSink { events += it })) fail("no stream $channel")
    }

    companion object {
        fun waitFor(what: String, condition: () -> Boolean) {
            // A ten-second deadline; the test fails with the description of what it was waiting
            // for.
            val end = System.currentTimeMillis() + 10000
            while (!condition()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
                // Moves the main looper clock forward 50 ms on each round, so delayed posts become
                // due as well.
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
        }
    }
}
