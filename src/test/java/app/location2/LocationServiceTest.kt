/*
 * Runs the tracking service under Robolectric against a local test server whose API URL, host and
 * UDP port are written into ServerConfig before each test. start() calls startLocationService and
 * then builds the service from the intent that call sent, as the system would. The helpers advance
 * fake looper time (waitFor, goOnline, fix), inject GPS fixes and unpack location frames bit by
 * bit, so the sent device ids and coordinates can be checked. Every started controller is kept in
 * services and destroyed in tearDown, and Room queries go through off() because the database
 * rejects the main thread.
 */
package app.location2

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import app.api.RemoteApi
import app.background.ConfigSync
import app.config.MobileApp
import app.config.ServerConfig
import app.core.Logger
import app.di.AppComponent
import app.model.ConfigModel
import app.model2.ConnectionState
import app.model2.DeviceType
import app.model2.GatewayPacketModel
import app.model2.TransportMode
import app.persistence.DiagnosticBacklogEntity
import app.persistence.DoiOutBacklogEntity
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.service.location.LocationService_
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.DirectDispatcher
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.deferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import server.ServerStandIn
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The tracking service as the app starts it (MobileApp.startLocationService, then the start intent
 * it sends), with fixes from Robolectric's location manager and the server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val locationManager = app.getSystemService(LocationManager::class.java)
    /**
     * A getter, so each use returns the shadow of the current main looper.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    private lateinit var server: ServerStandIn
    /**
     * Starts at the wall clock and grows by 20 s per fix, so fixes carry strictly increasing
     * timestamps.
     */
    private var fixTime = System.currentTimeMillis()
    private var jwt = ""
    private val services = mutableListOf<ServiceController<LocationService_>>()

    @Before
    fun setUp() {
        server = ServerStandIn.start(null)
        ServerConfig.apiBaseUrl = server.apiBaseUrl()
        ServerConfig.serverHost = server.host()
        ServerConfig.serverPort = server.udpPort()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Exact alarms are allowed so the service's restart alarm can be scheduled and inspected.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        // Wrapped in runCatching because some tests have already closed the server.
        runCatching { server.close() }
    }

    private fun start(type: DeviceType = DeviceType.APP_TRACKING, device: Int = 212750): ServiceController<LocationService_> {
        // Each start gets a fresh token for that device id; it is kept for comparison with what
        // the service stores.
        jwt = server.issueJwt(device)
        app.startLocationService(device, jwt, type, "Driver", true)
        // Start id 1 matches the first delivery; the controller is recorded for tearDown.
        return Robolectric.buildService(LocationService_::class.java, started()).create().startCommand(0, 1)
            .also { services += it }
    }

    /** The last intent that started the tracking service. */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }
        .last { it.component?.className == LocationService_::class.java.name }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 15 s of real time, while each round advances the looper by 100 ms and
        // sleeps 20 ms so that background threads make progress.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            // The logger buffer is printed before failing so the timeout shows what the service
            // did.
            if (System.currentTimeMillis() > end) { dumpLog(); fail("timed out waiting for $what") }
            main.idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Network up, server reachable and its config applied: packets go straight out. */
    private fun goOnline() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback gets onAvailable, just as when the system reports a
        // network.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor("config and connection") {
            // Each poll advances another second, so the config fetch and the reconnect timers get
            // to run.
            main.idleFor(1, TimeUnit.SECONDS)
            app.serviceLocator.connectionStatus == ConnectionState.CONNECTED
        }
    }

    /** A phone GPS fix, each one 20 s after the one before. */
    private fun fix(lat: Double, lon: Double, speed: Float = 0f) {
        // Looper time moves by the same 20 s as the fix timestamp, so time-based logic sees
        // consistent spacing.
        main.idleFor(20, TimeUnit.SECONDS)
        fixTime += 20000
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Taken from the shadow clock so the fix counts as current.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            latitude = lat
            longitude = lon
            accuracy = 5f
            this.speed = speed
            time = fixTime
            extras = Bundle().apply { putInt("satellites", 8) }
        }
        shadowOf(locationManager).simulateLocation(location)
        main.idle()
    }

    /** The bits of a frame as the app packs them: 7 per byte, lowest bit first. */
    private fun bits(frame: ByteArray) =
        frame.joinToString("") { b -> (0..6).joinToString("") { ((b.toInt() shr it) and 1).toString() } }

    /**
     * Reads length bits from `from` with the lowest bit first: bits "1010" from 0 with length 4
     * give 1 + 4 = 5.
     */
    private fun field(bits: String, from: Int, length: Int) =
        (0 until length).sumOf { (bits[from + it] - '0').toLong() shl it }

    /**
     * "0a7f" becomes bytes 10 and 127.
     */
    private fun hex(payload: String) = payload.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Device id, latitude and longitude of a location packet. */
    private fun decodeFix(frame: ByteArray): Triple<Long, Double, Double> {
        val b = bits(frame)
        // Latitude is 26 bits at 42 in units of 1/600000 degree, so 52.52 is 31512000. Sign bit 41
        // set means south, while for longitude (27 bits at 69) sign bit 68 set means east.
        val lat = field(b, 42, 26) / 600000.0 * (if (b[41] == '1') -1 else 1)
        val lon = field(b, 69, 27) / 600000.0 * (if (b[68] == '1') 1 else -1)
        // The device id is the first 24 bits.
        return Triple(field(b, 0, 24), lat, lon)
    }

    /** Room refuses the main thread. */
    private fun <T> off(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    private fun dumpLog() = Logger.buffer.filterNotNull().forEach { println("LOG ${it.fileName}:${it.lineNumber} ${it.message}") }

    /**
     * The !! fails the test if no foreground notification has been posted.
     */
    private fun title(notification: Notification?) = notification!!.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startStoresExtrasAndRunsInForegroundWithTheStateNotification() {
        val service = start().get()
        val storage = app.serviceLocator.settings.head()
        assertEquals(212750, storage.getAuthentication().getDeviceId())
        assertEquals("Driver", storage.getAuthentication().getUserName())
        assertEquals(DeviceType.APP_TRACKING, storage.getAuthentication().getDeviceType())
        assertEquals(jwt, storage.getAuthentication().getJwt())
        assertEquals(true, storage.getConfig().ble.extendedDeviceEnabled)
        // The service runs in the foreground with notification id 100.
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        assertEquals(app.getString(R.string.notification_service_active), title(shadowOf(service).lastForegroundNotification))

        // location switched off: the warning replaces the active notification
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        main.idle()
        assertEquals(app.getString(R.string.notification_service_location_disabled), title(shadowOf(service).lastForegroundNotification))

        // background location is needed only while tracking is off (a device without BLE tags): then its warning comes first
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // A plain intent without extras, with start id 2, makes the service recompute its
        // notification.
        service.onStartCommand(Intent(app, LocationService_::class.java), 0, 2)
        assertEquals(app.getString(R.string.notification_service_location_disabled), title(shadowOf(service).lastForegroundNotification))
        app.startLocationService(null, null, DeviceType.GPSAUGE_MI6_V2, null, false)
        // Replaying the new start intent stores the new device type, and the plain start that
        // follows shows the background warning ahead of the location one.
        service.onStartCommand(started(), 0, 3)
        service.onStartCommand(Intent(app, LocationService_::class.java), 0, 4)
        assertEquals(app.getString(R.string.notification_service_allow_background), title(shadowOf(service).lastForegroundNotification))

        // a device type needs Bluetooth
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        service.onStartCommand(Intent(app, LocationService_::class.java), 0, 5)
        // The device type from that start is still stored after the plain start.
        assertEquals(DeviceType.GPSAUGE_MI6_V2, app.serviceLocator.settings.head().getAuthentication().getDeviceType())
        assertEquals(app.getString(R.string.notification_service_bluetooth_disabled), title(shadowOf(service).lastForegroundNotification))
    }

    @Test
    fun gpsFixesBecomeLocationPacketsOverHttpOrUdp() {
        start()
        goOnline()
        fix(52.52, 13.405, 15f)
        waitFor("gateway packet") { server.gatewayPayloads().isNotEmpty() }
        val sent = decodeFix(hex(server.gatewayPayloads()[0]))
        assertEquals(212750L, sent.first)
        // The 1e-5 tolerance covers rounding to units of 1/600000 degree.
        assertEquals(52.52, sent.second, 1e-5)
        assertEquals(13.405, sent.third, 1e-5)

        // southern and western fixes keep their signs; UDP mode sends datagrams instead
        app.serviceLocator.settings.head().getConfig().transportConfig.transportMode = TransportMode.UDP
        fix(-33.8688, -70.65, 15f)
        waitFor("datagram") { server.datagrams().isNotEmpty() }
        // Datagrams arrive as raw bytes, whereas gateway payloads are hex strings and need hex().
        val (device, lat, lon) = decodeFix(server.datagrams()[0])
        assertEquals(212750L, device)
        assertEquals(-33.8688, lat, 1e-5)
        assertEquals(-70.65, lon, 1e-5)
        // Still one gateway payload: the second fix went out only as a datagram.
        assertEquals(1, server.gatewayPayloads().size)
    }

    @Test
    fun offlinePacketsGoToTheBacklogAndTheDrainSendsThemOnceConnected() {
        start()
        // Config is present but no network was reported, so the next fixes go to the backlog.
        waitFor("config") { app.serviceLocator.isDataAllowed }
        fix(48.1, 11.5, 15f)
        fix(48.2, 11.6, 15f)
        val backlog = app.database.gatewayBacklogDao
        waitFor("backlog") { off { backlog.count() } == 2 }
        assertTrue(server.gatewayPayloads().isEmpty())

        goOnline()
        // the 60 s timer drains the backlog
        waitFor("drain") {
            // Five seconds per poll means the 60 s drain timer fires within about a dozen polls.
            main.idleFor(5, TimeUnit.SECONDS)
            server.gatewayPayloads().size == 2
        }
        assertEquals(0, off { backlog.count() })
        val sent = server.gatewayPayloads().map { decodeFix(hex(it)).second }.sorted()
        // The values are sorted because the drain order is not asserted, and rounded to five
        // decimals to remove the quantisation.
        assertEquals(listOf(48.1, 48.2), sent.map { Math.round(it * 1e5) / 1e5 })
    }

    @Test
    fun newConfigIsDownloadedAndAppliedAndADeletedConfigResetsTheApp() {
        val controller = start()
        goOnline()
        // The server now serves version 4 with these values; the broadcast announces that version
        // to the service.
        server.setConfig(4, mapOf("transport_mode" to "UDP", "transport_sendInterval" to "5", "pollDoiInterval" to "120"))
        app.sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.NEW_CONFIG").putExtra("version", 4))
        waitFor("config 4") { app.serviceLocator.settings.head().getData().getConfigVersion() == 4 }
        val config = app.serviceLocator.settings.head().getConfig()
        assertEquals(TransportMode.UDP, config.transportConfig.transportMode)
        // The string values from the server arrive as numbers in the config.
        assertEquals(5, config.transportConfig.sendInterval)
        assertEquals(120, config.pollDoiInterval)
        // the config's own save has finished (flush waits for it) before the next one resets the app
        app.serviceLocator.settings.flush()

        // A config marked deleted makes the service reset the app and stop itself, which leaves
        // device id 0.
        server.setConfig(5, mapOf("deleted" to "true"))
        app.sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.NEW_CONFIG").putExtra("version", 5))
        waitFor("reset") { shadowOf(controller.get()).isStoppedBySelf }
        assertEquals(0, app.serviceLocator.settings.head().getAuthentication().getDeviceId())
    }

    @Test
    fun doiInboxIsHandedToDartAndConfirmedAndTheOutboxIsSent() {
        start()
        goOnline()
        val received = CopyOnWriteArrayList<String>()
        // Acts as the Dart side: it records publishDataOverIpInMessage arguments and answers
        // success to every call, so the service treats delivery as done.
        app.flutterEngine!!.dartExecutor.setDartMethodCallHandler("de.draritra.gpsaugemobile/flutter") { call, result ->
            if (call.method == "publishDataOverIpInMessage") received += call.arguments as String
            result.success(null)
        }
        // The id that queueDoi returns is the one the next poll must confirm in confirm_ids.
        val id = server.queueDoi(212750, 7, "{\"text\":\"hello\"}")
        app.sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI"))
        waitFor("doi message in Dart") { received.isNotEmpty() }
        assertTrue(received[0].contains("hello"))
        waitFor("confirmation") {
            // Five seconds per poll lets the next DOI poll run.
            main.idleFor(5, TimeUnit.SECONDS)
            server.requests("mobile/doi/poll").any { it.query["confirm_ids"] == id.toString() }
        }

        // Dart sends a message: it is queued, TRIGGER_DOI_SEND sends the outbox
        var answer: Any? = null
        // Calls sendDoiMessage as Dart would, with service and data; the Result records the
        // success value or the error code.
        app.flutterEngine!!.dartExecutor.invokeMethodFromDart("de.draritra.gpsaugemobile/devicedata", "sendDoiMessage",
            listOf("svc-1", "{\"a\":1}"), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(code: String, message: String?, details: Any?) { answer = code }
                override fun notImplemented() { answer = "notImplemented" }
            })
        // Waits until the server has seen a send and the outbox table is empty, so the message was
        // sent and removed.
        waitFor("doi send") { server.requests("mobile/doi/send").isNotEmpty() && off { app.database.doiOutBacklogDao.count() } == 0 }
        assertEquals("OK", answer)
        assertEquals("svc-1", server.requests("mobile/doi/send")[0].form["service"])
        assertEquals("{\"a\":1}", server.requests("mobile/doi/send")[0].form["data"])
        // dated in UTC to the second, as 1970-01-01T00:00:00Z
        assertTrue(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""").matches(server.requests("mobile/doi/send")[0].form["date"]!!))
    }

    @Test
    fun batteryChangesBecomeBatteryPacketsAndDiagnostics() {
        // Set before start so that the service sees 40 % and charging from the beginning.
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 40)
            setIsCharging(true)
        }
        start()
        goOnline()
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
        waitFor("battery packet") { server.gatewayPayloads().isNotEmpty() }
        val b = bits(hex(server.gatewayPayloads()[0]))
        // In battery packets the device id sits at bit 5, the two 8-bit fields at 62 and 54 form
        // the packet tag, the level is 8 bits at 70 and the charger state is 2 bits at 78.
        assertEquals(212750L, field(b, 5, 24))
        assertEquals("6Y", "" + field(b, 62, 8).toInt().toChar() + field(b, 54, 8).toInt().toChar())
        assertEquals(40L, field(b, 70, 8))
        assertEquals(1L, field(b, 78, 2))

        // the 10 min report goes to the diagnostics endpoint
        waitFor("diagnostics") {
            // One minute per poll, so the ten-minute report fires within about ten polls.
            main.idleFor(1, TimeUnit.MINUTES)
            server.requests("mobile/diagnostics/set").any { it.form["values[batteryLevel]"] == "40" }
        }
        assertEquals("true", server.requests("mobile/diagnostics/set").last { it.form.containsKey("values[batteryLevel]") }
            .form["values[chargerConnected]"])
    }

    @Test
    fun waitingForMotionStopsGpsAndMotionOrWakeUpResumesIt() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val step = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
        sensors.addSensor(step)
        // Both limits are shortened on the live config before start, so two identical fixes 20 s
        // apart are enough to stop GPS.
        app.serviceLocator.settings.head().getConfig().bravaNix.stopDetectionPeriod = 1
        app.serviceLocator.settings.head().getConfig().motionDetectionConfig.significantStopTime = 20
        val controller = start()
        // Exactly one GPS listener while tracking.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        // a standing vehicle ends the trip, then stands still long enough: GPS stops
        fix(50.0, 8.0)
        fix(50.0, 8.0)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())

        // A single step event counts as motion and registers the GPS listener again.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(step, floatArrayOf(1f)).build())
        main.idle()
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        fix(50.0, 8.0)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        app.sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.TRIGGER_WAKE_UP"))
        main.idle()
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        // the service stops while it waits for motion: the motion sensors are let go
        fix(50.0, 8.0)
        // destroy() returns the controller, which is taken off the list so tearDown does not
        // destroy it twice.
        services.remove(controller.destroy())
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun aSecondConfigStartWhileARequestIsOpenKeepsOneRetryChain() {
        val requests = mutableListOf<Deferred<ConfigModel, Exception>>()
        // With DirectDispatcher, callbacks run on the thread that rejects, so ConfigSync sees each
        // failure during reject().
        val direct = Kovenant.createContext { callbackContext.dispatcher = DirectDispatcher.instance }
        // Delegates everything to the real API but returns a pending deferred from checkForUpdate
        // and records it.
        val api = object : RemoteApi by app.serviceLocator.remoteApi {
            override fun checkForUpdate(currentVersion: Int, hasAppBeenUpdated: Boolean) =
                deferred<ConfigModel, Exception>(direct).also { requests += it }
        }
        // Same delegation one level up, so ConfigSync gets the recording API.
        val locator = object : AppComponent by app.serviceLocator { override val remoteApi = api }
        val thread = HandlerThread("config").apply { start() }
        val sync = ConfigSync(app, locator, thread) {}
        sync.start()
        // The second start comes while the first request is still pending.
        sync.start()
        // both requests fail offline; 5 s on, one retry asks again, not two
        requests.toList().forEach { it.reject(IOException("offline")) }
        shadowOf(thread.looper).idleFor(5, TimeUnit.SECONDS)
        // Two initial requests plus one retry.
        assertEquals(3, requests.size)
        sync.stop()
        thread.quit()
    }

    @Test
    fun restartAlarmReArmsOrStopsTheServiceWithoutDevice() {
        val controller = start()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() also checks that exactly one alarm is scheduled.
        val first = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.type)

        main.idleFor(10, TimeUnit.MINUTES)
        // Firing delivers the alarm's pending intent, which starts the service again; started()
        // picks that intent.
        alarms.fireAlarm(first)
        val alarmIntent = started()
        assertEquals("de.draritra.gpsaugemobile.action.ALARM_SERVICE_RESTART", alarmIntent.action)
        controller.withIntent(alarmIntent).startCommand(0, 2)
        // The single alarm is now later than the first one, so it was re-armed and not duplicated.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime > first.triggerAtTime)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        // Device id 0 means no device: the same restart intent now makes the service stop.
        app.serviceLocator.settings.head().getAuthentication().setDeviceId(0)
        controller.withIntent(alarmIntent).startCommand(0, 3)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun resetAppClearsSettingsAndBacklogTablesAndStopsTheService() {
        val controller = start()
        val db = app.database
        off {
            db.gatewayBacklogDao.insert(GatewayPacketModel(0, 1, 2, byteArrayOf(1)))
            // One row goes into each backlog table, off the main thread.
            db.doiOutBacklogDao.insert(DoiOutBacklogEntity(0, "s", "d", 1, 0))
            db.diagnosticBacklogDao.insert(DiagnosticBacklogEntity(0, "jwt", 1, "{}"))
        }
        app.resetApp()
        waitFor("stop") { shadowOf(controller.get()).isStoppedBySelf }
        assertEquals(0, app.serviceLocator.settings.head().getAuthentication().getDeviceId())
        // All four backlog tables, the location backlog included, must be empty.
        assertEquals(0, off { db.gatewayBacklogDao.count() + db.doiOutBacklogDao.count() + db.diagnosticBacklogDao.count() + db.locationBacklogDao.count() })

        // the reset is not run again by the next service instance
        val next = start()
        // Each round advances 2 s of looper time and 1.1 s of real time, so delayed work on either
        // clock gets to run before the checks.
        repeat(3) {
            main.idleFor(2, TimeUnit.SECONDS)
            Thread.sleep(1100)
        }
        main.idle()
        assertFalse(shadowOf(next.get()).isStoppedBySelf)
        assertEquals(212750, app.serviceLocator.settings.head().getAuthentication().getDeviceId())
    }

    @Test
    fun liveFixesReachDartIncludingSouthWestHardwareFixes() {
        start()
        val events = CopyOnWriteArrayList<String>()
        assertTrue(app.flutterEngine!!.dartExecutor.listenFromDart("de.draritra.gpsaugemobile/livelocation", null,
            EventChannel.EventSink { events += it as String }))
        fix(52.5, 13.4)
        // single() checks that exactly one event followed the one fix.
        assertTrue(events.single().contains("52.5"))

        // an IMTP fix from the device at 34.5 S 58.4 W
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Seconds since UTC midnight: 13:05:07 gives 46800 + 300 + 7 = 47107, which needs at most
        // 17 bits.
        val secs = now[Calendar.HOUR_OF_DAY] * 3600 + now[Calendar.MINUTE] * 60 + now[Calendar.SECOND]
        // In units of 1/600000 degree: 20700000 for latitude and 35040000 for longitude, which fit
        // 26 and 27 bits.
        val lat = (34.5 * 600000).toInt()
        val lon = (58.4 * 600000).toInt()
        val frame = IntArray(24)
        frame[1] = 84
        // The top bit is set, the day goes in bits 1 to 5 and the seconds' bit 16 in bit 0; bytes
        // 5 and 6 hold the lower 16 bits.
        frame[4] = 0x80 or (now[Calendar.DAY_OF_MONTH] shl 1) or (secs shr 16)
        frame[5] = (secs shr 8) and 0xff
        frame[6] = secs and 0xff
        // Latitude bits 24 and 25 go to the top of byte 7, and bytes 8 to 10 hold bits 0 to 23.
        frame[7] = ((lat shr 18) and 0xc0) or 9
        frame[8] = (lat shr 16) and 0xff
        frame[9] = (lat shr 8) and 0xff
        frame[10] = lat and 0xff
        // Longitude is spread from bit 26 down: 19 to 26, 11 to 18, 3 to 10, and the low three
        // bits in byte 14.
        frame[11] = (lon shr 19) and 0xff
        frame[12] = (lon shr 11) and 0xff
        frame[13] = (lon shr 3) and 0xff
        frame[14] = lon and 7
        // The checksum is the low byte of the sum of bytes 0 to 20.
        frame[21] = frame.take(21).sum() and 0xff
        app.serviceLocator.gpsDataSource.processData(frame.map { it.toByte() }.toByteArray())
        main.idle()
        assertEquals(2, events.size)
        // The magnitudes in the frame are positive, yet the event carries negative values.
        assertTrue(events[1].contains("-34.5") && events[1].contains("-58.4"))
    }

    @Test
    fun aFailedHttpSendKeepsThePacketsInTheBacklog() {
        start()
        goOnline()
        // With the server closed, the HTTP send fails, so the packet stays in the backlog and the
        // state drops to CONNECTED_NO_INTERNET.
        server.close()
        fix(51.0, 7.0, 15f)
        waitFor("backlog") { off { app.database.gatewayBacklogDao.count() } == 1 }
        assertEquals(ConnectionState.CONNECTED_NO_INTERNET, app.serviceLocator.connectionStatus)
    }

    @Test
    fun mileageWhileTrackingIsOffGrowsOnlyByTheDistanceDriven() {
        start()
        fix(50.0, 8.0, 15f)
        // This is the live data object, so later reads see the updated mileage.
        val data = app.serviceLocator.settings.head().getData()
        // tracking off (BLE disabled by config): fixes are not sent, the mileage still counts
        app.serviceLocator.settings.head().getConfig().ble.enabled = false
        fix(50.009, 8.0, 15f)
        fix(50.009, 8.0, 15f)
        // 0.009 degree of latitude is about 1001 m (roughly 111.2 km per degree); the repeated fix
        // adds nothing.
        assertEquals(1001.0, data.getMileage(), 5.0)
    }
}
