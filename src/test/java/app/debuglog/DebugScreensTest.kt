/*
 * Opens the debug screens the way Dart does, through openDebugMenu on the devicedata channel, then
 * starts each requested activity with Robolectric and checks what it shows and what its buttons
 * do. launch() pops the intent that an earlier step started and builds that activity; controllers
 * keeps every one so tearDown can end them. Values loaded or logged on worker threads reach the
 * screens later, so waitFor idles the main looper until they appear. WorkManager is set up with a
 * synchronous executor before each test, so the push-service action can be checked.
 */
package app.debuglog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import de.draritra.gpsaugemobile.data.work.SetPushServiceWorker
import app.background.GpsLocationListener
import app.config.MobileApp
import app.core.Logger
import app.persistence.DiagnosticBacklogEntity
import app.util.logError
import app.util.logWarning
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.ui.main.debug.DebugActivity_
import de.draritra.gpsaugemobile.ui.main.debug.DebugConfigActivity_
import de.draritra.gpsaugemobile.ui.main.debug.DebugLogActivity_
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import trip.detection.TripDetector

/**
 * The debug screens as Dart opens them: "openDebugMenu" on DevicePlugin's devicedata channel.
 */
@RunWith(RobolectricTestRunner::class)
class DebugScreensTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    /**
     * Every activity started through launch(), ended in tearDown.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // WorkManager must be set up before the debug screen can enqueue work; the synchronous
        // executor makes enqueueing take effect at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        // Takes each launched activity through its remaining lifecycle once the test is over.
        controllers.forEach { it.pause().stop().destroy() }
    }

    /** Runs the main looper until the condition holds (Kovenant tasks finish on worker threads). */
    private fun waitFor(condition: () -> Boolean) {
        // Five-second deadline. Each round runs the main looper, checks the condition, and sleeps
        // 10 ms so worker threads can make progress.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition() || System.currentTimeMillis() > end) break
            Thread.sleep(10)
        }
        // Checks the condition once more, so a timeout fails the test here.
        assertTrue(condition())
    }

    /** Starts the activity an earlier step asked for, as Android would. */
    private fun <T : android.app.Activity> launch(type: Class<T>): T {
        // nextStartedActivity removes the oldest started intent, so each launch consumes exactly
        // one request.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume, using the intent the app
        // sent.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    private fun openDebugMenu(): DebugActivity_ {
        var answer: Any? = null
        app.flutterEngine!!.dartExecutor.invokeMethodFromDart("de.draritra.gpsaugemobile/devicedata", "openDebugMenu", null, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // The handler answers OK before the activity runs; the activity itself is started by
        // launch().
        assertEquals("OK", answer)
        return launch(DebugActivity_::class.java)
    }

    private fun DebugActivity_.click(text: String) {
        val root = window.decorView
        // single() fails if no button, or more than one view, matches the text.
        val button = root.findViewsWithText(text).single() as Button
        button.performClick()
    }

    private fun android.view.View.findViewsWithText(text: String): List<android.view.View> {
        val found = ArrayList<android.view.View>()
        // Android matches views whose text contains the given text, ignoring case.
        findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found
    }

    @Test
    fun debugScreenShowsLiveStateAndItsActionsWork() {
        // Sensors must be registered before the screen opens so that it finds them and listens to
        // them.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
        val acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        sensors.addSensor(acceleration)
        // Room rejects queries on the main thread, so the row is inserted on another thread and
        // join() waits for it.
        Thread { app.database.diagnosticBacklogDao.insert(DiagnosticBacklogEntity(0, "jwt", 1L, "{}")) }.apply { start(); join() }

        val debug = openDebugMenu()
        fun text(id: Int) = debug.findViewById<TextView>(id).text.toString()
        // The backlog counts load in the background, so the test waits until the diagnostics count
        // is shown.
        waitFor { text(R.id.backlogStatusTextView).contains("1 Diagnostics") }
        // The first lines show the connection state and zero position and packet counts.
        assertTrue(text(R.id.backlogStatusTextView).startsWith("GETRENNT\n0 Positionen 0 Packete"))

        // motion sensor: the average magnitude of the linear acceleration
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration)
            .setValues(floatArrayOf(3f, 4f, 0f)).setTimestamp(1L).build())
        // The values 3, 4 and 0 give a magnitude of √(9+16+0) = 5, shown with two decimals as
        // 5.00.
        assertEquals("5.00", text(R.id.motionStatusTextView))

        // location and GPS status as the location service hands them on
        app.backgroundStore.updateStatus(GpsLocationListener.GpsStatus.ENABLED)
        // A speed of 10 m/s is shown as 36.0 km/h (10 × 3.6), the coordinates with six decimals,
        // the accuracy as 4.0 m, and the satellite count from the extras.
        val location = Location("gps").apply {
            latitude = 52.5; longitude = 13.25; speed = 10f; accuracy = 4f; time = 0L
            extras = Bundle().apply { putInt("satellites", 7) }
        }
        app.backgroundStore.updateLocation(location)
        assertEquals("ENABLED", text(R.id.positionStatusTextView))
        assertEquals("52.500000, 13.250000\n36.0 km/h 4.0 m 7 sat", text(R.id.positionLocationTextView).lines().take(2).joinToString("\n"))
        val detector = app.serviceLocator.tripController as TripDetector
        val filter = text(R.id.filterStatusTextView).lines()
        assertEquals("${detector.getTimeBudget()} sec FAHRE", filter[0])
        // The second line is the satellite mask for seven satellites, written in binary and padded
        // to 32 digits.
        assertEquals(detector.getSatMask(7).toString(2).padStart(32, '0') + " history", filter[1])

        // reset filter timer: the budget goes back to the configured stop detection period
        detector.setTimeBudget(0)
        detector.setStillCounter(4)
        debug.click(debug.getString(R.string.debug_reset_filter_timer))
        val period = app.serviceLocator.settings.head().getConfig().bravaNix.stopDetectionPeriod
        assertEquals(listOf(period, 0), listOf(detector.getTimeBudget(), detector.getStillCounter()))

        // set push service: with a token known, its registration is queued (SetPushServiceWorkerTest sends it)
        app.fcmToken = "token-7"
        debug.click(debug.getString(R.string.debug_set_push_service))
        // The work is looked up by the worker's class name as its tag; it is only enqueued here,
        // not run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED),
            WorkManager.getInstance(app).getWorkInfosByTag(SetPushServiceWorker::class.java.name).get().map { it.state })
    }

    @Test
    fun configScreenShowsTheCurrentConfig() {
        val debug = openDebugMenu()
        // Every call clicks the button again and launches a new config activity, so the text shown
        // is read at that moment.
        fun shown(): String {
            debug.click(debug.getString(R.string.debug_open_config))
            return launch(DebugConfigActivity_::class.java).findViewById<TextView>(R.id.configTextView).text.toString()
        }
        // The current config is shown as JSON, with sendInterval at 3.
        assertTrue(shown().contains("\"sendInterval\": 3"))
    }

    @Test
    fun logScreenListsTheLogLiveColouredByLevel() {
        // Logged before the log screen opens, so it is already in the buffer the list starts from.
        logWarning("Low battery")
        val debug = openDebugMenu()
        debug.click(debug.getString(R.string.debug_open_log))
        val log = launch(DebugLogActivity_::class.java)
        val adapter = log.findViewById<RecyclerView>(R.id.recyclerView).adapter as DebugLogActivity.LogAdapter
        shadowOf(Looper.getMainLooper()).idle()
        // The list must show exactly the non-null entries of the log buffer.
        val before = Logger.buffer.filterNotNull().size
        assertEquals(before, adapter.itemCount)

        // an entry logged on another thread shows at once
        val worker = Thread { logError("Disk full", IllegalStateException("no space")) }
        worker.start(); worker.join()
        waitFor { adapter.itemCount == before + 1 }

        // rows as the list binds them, coloured by level
        fun row(position: Int): android.view.View {
            // Creates and binds a row directly, as RecyclerView would, without a layout pass; a
            // plain FrameLayout serves as the parent.
            val holder = adapter.onCreateViewHolder(FrameLayout(log), 0)
            adapter.onBindViewHolder(holder, position)
            return holder.itemView
        }
        // The new error entry sits right after the rows that existed before, at index before.
        val error = row(before)
        assertEquals("Disk full", error.findViewById<TextView>(R.id.messageTextView).text.toString())
        assertEquals(log.getColor(R.color.logLevelError), (error.background as ColorDrawable).color)
        // Uses the last entry with this message, because earlier runs may have logged the same
        // text.
        val warning = row(adapter.entries.indexOfLast { it.message == "Low battery" })
        assertEquals(log.getColor(R.color.logLevelWarning), (warning.background as ColorDrawable).color)
    }
}
