/*
 * Exercises the tab-device method channel end to end, with a DartSide helper acting as the Dart
 * caller: each test sends a method call on TAB_DEVICEDATA and asserts on the reply. Setup forces
 * the tab model and clears the cached tab-device flag. It then drops the current Flutter engine,
 * reruns initFlutter and idles the main looper, so the channels are registered before any test
 * calls them. The tests cover RS-232 traffic through a named pipe, calls answered without a value,
 * shell and system queries, and the phone-info timeout.
 */
package app.devicedata

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.util.Base64
import app.background.SerialPortManager
import app.config.MobileApp
import app.config.TabDevice
import app.devicedata.DartSide.Companion.waitFor
import de.draritra.gpsaugemobile.ui.nat.NativeBackupCameraActivity
import de.draritra.tabadmin.UpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * GpsAugeTabPlugin's channels on the tab model, started as MobileApp.initFlutter starts them there; the
 * tab-admin app, the serial port and the root shell are the stand-ins and this machine.
 */
@RunWith(RobolectricTestRunner::class)
class GpsAugeTabPluginTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val dart = DartSide(app)

    /**
     * Blocks until the reply arrives and returns its plain value, so assertions compare results
     * directly.
     */
    private fun tab(method: String, args: Any? = null) = dart.await(method, args, TAB_DEVICEDATA)

    @Before
    fun onTheTabModel() {
        ShadowBuild.setModel("GPSauge TAB")
        // The cached flag is static and would survive from an earlier test, so it is cleared to
        // make the model set above take effect.
        setTabDeviceCache(null)
        // Cleared so that the initFlutter call that follows does not start from the engine the
        // previous test left behind.
        app.flutterEngine = null
        app.initFlutter()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun forgetTheModel() = setTabDeviceCache(null)

    /**
     * Passing null as the receiver works only because the field is static; the field is private,
     * hence the reflection and setAccessible.
     */
    private fun setTabDeviceCache(value: Boolean?) =
        TabDevice::class.java.getDeclaredField("cachedTabDevice").apply { isAccessible = true }.set(null, value)

    @Test
    fun rs232GoesThroughTheSerialPort() {
        // Before any port is started, sendRs232 answers false because there is nothing open to
        // write to.
        assertEquals(false, tab("sendRs232", Base64.encodeToString(byteArrayOf(1), Base64.NO_WRAP)))
        val root = Files.createTempDirectory("serial").toFile()
        File(root, "dev").mkdir()
        val device = File(root, "dev/user_external_tty")
        // mkfifo creates a named pipe, so writes from the test look like bytes arriving from a
        // device; exit code 0 means it was created.
        assertEquals(0, ProcessBuilder("mkfifo", device.path).start().waitFor())
        // Points the serial manager's device lookup at the temp tree, where dev/user_external_tty
        // is the pipe.
        System.setProperty("serialport.deviceRoot", root.path)
        val port = SerialPortManager(app)
        try {
            port.start()
            val received = dart.listen("de.draritra.gpsaugemobile/rs232")
            // bytes from the device reach Dart; Dart's bytes are written to the open port
            FileOutputStream(device).use { it.write("hello".toByteArray()) }
            // Polled because the port is read on another thread.
            waitFor("device bytes") { received.isNotEmpty() }
            assertEquals("hello", String(received[0] as ByteArray))
            // With the port open, the same call now answers true.
            assertEquals(true, tab("sendRs232", Base64.encodeToString("ping".toByteArray(), Base64.NO_WRAP)))
        } finally {
            // The finally block always stops the port and clears the property, so later tests are
            // not pointed at the deleted directory.
            port.stop()
            System.clearProperty("serialport.deviceRoot")
            root.deleteRecursively()
        }
    }

    @Test
    fun callsWithoutAValueAreAnswered() {
        assertEquals(true, tab("setConnectedDeviceId", 233410))
        assertEquals(233410, app.gpsAugeTabFlutter.connectedDeviceId)
        assertEquals(true, tab("sendRawImtpToNative", Base64.encodeToString(byteArrayOf(0, 1), Base64.NO_WRAP)))
        assertEquals(true, tab("wakeupDisplay"))
    }

    @Test
    fun shellAndSystemQueries() {
        // the default tab type, until the admin app's TAB_TYPE, asked for on connecting, is stored
        assertEquals("DRARITRA_SIM", tab("getStoredAppType"))
        app.getSharedPreferences(UpdateService.CONFIG_PREFS, Context.MODE_PRIVATE).edit().putString("TAB_TYPE", "CUSTOMER_SIM").commit()
        // Polled rather than asserted at once, since the stored type is only seen some time after
        // the preference write.
        waitFor("tab type") { tab("getStoredAppType") == "CUSTOMER_SIM" }

        // no Android root shell here: the serial is unknown
        assertEquals("", tab("getDeviceSerial"))
        // The argument list runs as a process, and the reply is JSON with the exit code and the
        // trimmed stdout and stderr: exit 3 gives resultCode 3.
        assertEquals("{\"resultCode\":3,\"output\":\"out\",\"errorOutput\":\"err\"}",
            tab("runShellCommandArgs", listOf("sh", "-c", "echo out; echo err >&2; exit 3")))

        assertEquals(true, tab("startUpdateService", true))
        // Drains every queued service start and keeps the newest, so starts from setup are
        // skipped.
        val update = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(UpdateService::class.java.name, update.component!!.className)
        assertEquals(true, update.getBooleanExtra("update_now", false))
        assertEquals(true, tab("openNativeBackupCamera", 1))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(1, intent.getIntExtra("camerId", -1))
        val camera = Robolectric.buildActivity(NativeBackupCameraActivity::class.java, intent).setup()
        assertFalse(camera.get().isFinishing)
        assertEquals(true, tab("closeNativeBackupCamera"))
        // The close takes effect only once the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(camera.get().isFinishing)
    }

    @Test
    fun phoneInfoIsNullWhenTheAdminAppDoesNotAnswer() {
        // an admin app that takes the request and never replies
        app.tabAdminConnection.onServiceConnected(ComponentName("de.draritra.tabadmin", "Silent"),
            Messenger(Handler(Looper.getMainLooper()) { true }).binder)
        val reply = dart.call("getPhoneInfo", null, TAB_DEVICEDATA)
        // Fifteen seconds of looper time let the plugin's wait expire; the call still succeeds,
        // with a null value rather than an error.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
        assertEquals("success", reply.kind)
        assertNull(reply.value)
    }
}
