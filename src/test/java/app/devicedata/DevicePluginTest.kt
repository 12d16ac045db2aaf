/*
 * Plays Dart against DevicePlugin's devicedata channel and the app's calls into Dart. Most tests
 * call a method through DartSide and check the reply along with its effect on settings, started
 * intents, broadcasts, content providers or the local server's received payloads. The packet test
 * points ServerConfig at a local server and decodes each gateway frame with bits() and field().
 * The last test shows that events raised while Dart is not ready are held, and then replayed in
 * order once flutterDidStart arrives. Each test gets a fresh application, so settings written in
 * one test never reach another.
 */
package app.devicedata

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import app.config.MobileApp
import app.config.ServerConfig
import app.config.SettingsKeys
import app.devicedata.DartSide.Companion.waitFor
import app.model.DoiMessage
import app.model2.ConnectionState
import app.model2.CoordinateModel
import app.model2.DeviceType
import com.google.gson.JsonPrimitive
import com.jakewharton.processphoenix.ProcessPhoenix
import de.draritra.gpsaugemobile.ui.NormalFlutterActivity
import de.draritra.gpsaugemobile.ui.onboarding.welcome.WelcomeActivity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ServerStandIn
import java.io.File
import java.util.concurrent.Executors

/** DevicePlugin's devicedata channel and its calls into Dart, with the test as the Dart side. */
@RunWith(RobolectricTestRunner::class)
class DevicePluginTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val dart = DartSide(app)
    /**
     * A getter, so it always reads the current head of the settings store.
     */
    private val storage get() = app.serviceLocator.settings.head()
    private val shadowApp get() = shadowOf(app)

    @Test
    fun parseDateGivesEpochMillisOrZero() {
        // The date text is parsed with the given pattern in the given zone into epoch
        // milliseconds.
        assertEquals(1709294400000L, dart.call("parseDate", listOf("2024-03-01 12:00", "yyyy-MM-dd HH:mm", "UTC")).value)
        // Text that does not match the pattern gives 0; it is compared as a Long, whatever boxed
        // number type carries it.
        assertEquals(0L, (dart.call("parseDate", listOf("March", "yyyy-MM-dd", "UTC")).value as Number).toLong())
    }

    @Test
    fun infoBitsSendAStatusAndFmsPacketsAreSent() {
        // Closed in finally, so a failed assertion does not leave the server running.
        val server = ServerStandIn.start(null)
        try {
            // API, host and UDP port are all pointed at the local server, so the packets go there.
            ServerConfig.apiBaseUrl = server.apiBaseUrl()
            ServerConfig.serverHost = server.host()
            ServerConfig.serverPort = server.udpPort()
            // The JWT is issued for the same device id that is placed in the packets.
            storage.getAuthentication().apply { setDeviceId(212750); setJwt(server.issueJwt(212750)) }
            // A last sent position, data permission and a connected state are set before the
            // packets are sent.
            storage.getData().setLastSentCoordinate(CoordinateModel(52.5, 13.4))
            app.serviceLocator.isDataAllowed = true
            app.serviceLocator.connectionStatus = ConnectionState.CONNECTED

            // a bad argument is an error reply, an unknown method is not implemented
            assertEquals("error", dart.call("setInfoBits", "x").kind)
            assertEquals("notImplemented", dart.call("noSuchMethod").kind)
            assertEquals(true, dart.await("setInfoBits", 5))
            assertEquals(5, storage.getData().getInfoBits())
            // The packet goes out asynchronously, so the test waits until the server has received
            // one payload.
            waitFor("status packet") { server.gatewayPayloads().size == 1 }
            val status = bits(server.gatewayPayloads()[0])
            // The device id fills bits 0 to 23 and the info bits fill bits 146 to 153.
            assertEquals(212750L, field(status, 0, 24))
            assertEquals(5L, field(status, 146, 8))

            // The packet id and the bit string come in one map inside the argument list.
            assertEquals(true, dart.await("sendFmsPacket", listOf(mapOf("packetId" to "6Z", "bitString" to "1011"))))
            waitFor("fms packet") { server.gatewayPayloads().size == 2 }
            val fms = bits(server.gatewayPayloads()[1])
            // In the FMS frame the device id starts at bit 5, the packet id's second character
            // sits at bit 54, and the bit string starts at bit 70.
            assertEquals(212750L, field(fms, 5, 24))
            assertEquals('Z'.code.toLong(), field(fms, 54, 8))
            assertEquals("1011", fms.substring(70, 74))
        } finally {
            server.close()
        }
    }

    /** The bits of a frame as the app packs them: 7 per byte, lowest bit first. */
    private fun bits(hex: String) = hex.chunked(2).joinToString("") { b ->
        (0..6).joinToString("") { ((b.toInt(16) shr it) and 1).toString() }
    }

    /**
     * Bit i of the field counts as 2 to the power i; for example, 101 read from 0 with length 3
     * gives 1 + 4 = 5.
     */
    private fun field(bits: String, from: Int, length: Int) = (0 until length).sumOf { (bits[from + it] - '0').toLong() shl it }

    @Test
    fun bleTagsComeFromTheTagTrackerAndImtpNeedsALink() {
        val address = "AA:BB:CC:DD:EE:01"
        // The address is added to the custom list so that the tag tracker accepts it.
        storage.getConfig().ble.customMacAddresses.add(address)
        val tags = app.serviceLocator.tagScanner
        // The tags are not ready before the tracker starts.
        assertEquals(false, dart.call("bleTagsReady").value)
        tags.start()
        // A location is given before the scan so that the sighting has a position.
        tags.onLocation(android.location.Location("gps").apply { latitude = 52.5; longitude = 13.4 })
        tags.onScan(address, -60, byteArrayOf())
        assertEquals(true, dart.call("bleTagsReady").value)
        // The lookup with the lowercase address still finds the tag, whose reply contains the
        // address as given.
        assertTrue((dart.call("getTagFromAddress", listOf(address.lowercase())).value as String).contains(address))
        // An unknown address is answered with the text null, not with a null value.
        assertEquals("null", dart.call("getTagFromAddress", listOf("00:00:00:00:00:00")).value)
        // no extender link (neither GATT client nor server connected)
        assertEquals(false, dart.call("sendBleImtp", byteArrayOf(1, 2)).value)
    }

    @Test
    fun downloadsFolderAndCopy() {
        val file = File(app.filesDir, "log.txt").apply { writeText("log") }
        // The reply is a content URI under MediaStore's Downloads collection.
        val uri = dart.call("copyFileToDownloads", listOf(file.path, "log.txt")).value as String
        assertTrue(uri, uri.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/"))
        assertEquals("log", app.contentResolver.openInputStream(Uri.parse(uri))!!.use { String(it.readBytes()) })
        assertEquals("log.txt", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // A missing source file and a missing name argument both give null.
        assertNull(dart.call("copyFileToDownloads", listOf(File(app.filesDir, "none").path, "x")).value)
        assertNull(dart.call("copyFileToDownloads", listOf(file.path)).value)
    }

    @Test
    fun launchingScreensAndOtherApps() {
        // Without a URL the call gives false; with one, a VIEW intent for that URL is started.
        assertEquals(false, dart.call("launchUrl", listOf<Any>()).value)
        assertEquals(true, dart.call("launchUrl", listOf("https://example.org/a", "")).value)
        shadowApp.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://example.org/a", it.dataString)
        }
        // the app's own login-link handler (WelcomeUrlActivity_) can open it, no other package
        assertEquals(true, dart.call("canLaunchUrl", listOf("https://apps.tracker.example/a")).value)
        assertEquals(false, dart.call("canLaunchUrl", listOf("https://apps.tracker.example/a", "org.other")).value)
        assertTrue((dart.call("getLaunchersForUrl", listOf("https://apps.tracker.example/a")).value as String).contains("\"package\":\"de.draritra.gpsaugemobile\""))

        // launchActivity starts the named class; showWelcome starts the welcome screen as a new
        // task.
        assertEquals(true, dart.call("launchActivity", WelcomeActivity::class.java.name).value)
        assertEquals(WelcomeActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
        assertEquals("OK", dart.call("showWelcome").value)
        shadowApp.nextStartedActivity.let {
            assertEquals(WelcomeActivity::class.java.name, it.component!!.className)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun foregroundAndLockScreen() {
        assertEquals(true, dart.call("bringAppToForeground").value)
        // Bringing the app forward reorders its existing task to the front.
        assertTrue(shadowApp.nextStartedActivity.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertEquals(true, dart.call("requestBringAppToForeground").value)
        // Asking to be allowed forward opens the overlay-permission setting.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowApp.nextStartedActivity.action)

        // asked before the phone's Flutter screen is up, applied when it attaches
        assertEquals(true, dart.call("setShowWhenLocked", true).value)
        val intent = FlutterActivity.CachedEngineIntentBuilder(NormalFlutterActivity::class.java, "gpsauge_mobile").build(app)
        val screen = Robolectric.buildActivity(NormalFlutterActivity::class.java, intent).setup()
        assertTrue(screen.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(true, dart.call("setShowWhenLocked", false).value)
        // Turning it off clears the keep-screen-on flag on the screen that is already open.
        assertFalse(screen.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        assertEquals(true, dart.call("triggerWakeUp").value)
        // The wake-up is sent as an app-wide broadcast.
        assertTrue(shadowApp.broadcastIntents.any { it.action == "de.draritra.gpsaugemobile.broadcast.TRIGGER_WAKE_UP" })
    }

    /** Rows of the doi_in_backlog table (Room refuses the main thread). */
    private val worker = Executors.newSingleThreadExecutor()
    private fun doiBacklog() = worker.submit<Int> { app.database.doiInBacklogDao.getAll().size }.get()

    @Test
    fun appControlAndEventsReplayedWhenFlutterStarts() {
        // The handler is installed but not ready, so every call the app makes now is answered
        // notImplemented.
        dart.handleCalls()
        dart.ready = false
        // A JSON string is stored for the next setup; any other argument type gives false.
        assertEquals(true, dart.call("saveSettingsForNextSetup", "{\"map\":1}").value)
        assertEquals(false, dart.call("saveSettingsForNextSetup", 1).value)
        val prefs = app.getSharedPreferences(SettingsKeys.deviceSwitchPrefsName, Context.MODE_PRIVATE)
        assertEquals("{\"map\":1}", prefs.getString(SettingsKeys.flutterPrefsName, null))
        // Saving also sets the app mode to APP_TRACKING.
        assertEquals(DeviceType.APP_TRACKING.resolveName, prefs.getString(SettingsKeys.appModeKey, null))

        // Dart not listening yet: events wait in memory, a DOI message in the doi_in_backlog table
        app.flutter.notifyConnectionState(true)
        app.flutter.sendImtpData(byteArrayOf(7))
        app.flutter.queueDoiMessage(DoiMessage(9, 3, JsonPrimitive("hi"), 1))
        waitFor("doi backlog") { doiBacklog() == 1 }
        // Refused calls are not kept, so nothing has reached Dart yet.
        assertTrue(dart.calls.isEmpty())

        dart.ready = true
        // flutterDidStart replays what was held back; the test waits for the DOI publish, which
        // arrives last.
        assertEquals(true, dart.call("flutterDidStart").value)
        waitFor("replay") { dart.calls.any { it.method == "publishDataOverIpInMessage" } }
        // The replayed events arrive in order: two connection-state events, then the IMTP data.
        assertEquals(listOf("_handleExtendedDeviceConnectionStateChanged", "_handleExtendedDeviceConnectionStateChanged", "_handleBleImtpReceive"),
            dart.events())
        // The first replayed call carries the connected state as true.
        assertEquals(true, (dart.calls[0].arguments as Map<*, *>)["data"])
        // The DOI message is published with its message id, and its backlog row is deleted
        // afterwards.
        assertTrue((dart.calls.last().arguments as String).contains("\"messageId\":9"))
        waitFor("backlog drained") { doiBacklog() == 0 }

        // restartApp never answers; it starts ProcessPhoenix's activity instead.
        assertEquals("none", dart.call("restartApp").kind)
        assertEquals(ProcessPhoenix::class.java.name, shadowApp.nextStartedActivity.component!!.className)
    }
}
