/*
 * Tests MobileApp's startup on a tab model, its device name and bearer token, and its reset.
 * TabModelApp sets the model name, clears TabDevice's cache and stores a tab type before the
 * normal start runs, so onCreate takes the tab path. The other tests use the default application.
 * clearTabDeviceCache runs after every test, so one test's model never carries over into the next.
 */
package app.config

import android.os.Looper
import android.provider.Settings
import app.error.NoTokenException
import app.locale.RootTabService
import app.sim.SimType
import io.flutter.plugin.common.EventChannel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/**
 * Clears TabDevice's private static cache by reflection, so the next check reads the model again
 * instead of a result cached earlier.
 */
private fun clearTabDeviceCache() =
    TabDevice::class.java.getDeclaredField("cachedTabDevice").apply { isAccessible = true }.set(null, null)

/** MobileApp started on the tab model, with a tab type stored by an earlier run. */
class TabModelApp : MobileApp() {
    // The order matters: the model name and the cleared cache must be in place, and the tab type
    // must be committed synchronously, before super.onCreate reads them.
    override fun onCreate() {
        ShadowBuild.setModel("GPSauge TAB")
        clearTabDeviceCache()
        getSharedPreferences("gpsauge_tab_persistent_values", MODE_PRIVATE).edit()
            .putString("tabType", SimType.CUSTOMER_SIM.getTypeName()).commit()
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileAppTest {
    /**
     * A getter, so every use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MobileApp

    @After
    fun forgetModel() = clearTabDeviceCache()

    @Test
    @Config(application = TabModelApp::class)
    fun tabModelStartRegistersTabChannelsAndLoadsTabType() {
        assertTrue(TabDevice.isTabDevice())
        val tabService = app.serviceLocator.tabService
        assertTrue(tabService is RootTabService)
        assertEquals(SimType.CUSTOMER_SIM, tabService.getTabType())
        // On the tab model the rs232 stream is registered, so listening succeeds.
        assertTrue(app.flutterEngine!!.dartExecutor.listenFromDart("de.draritra.gpsaugemobile/rs232", null, EventChannel.EventSink { }))
    }

    @Test
    fun deviceIdentityAndBearerToken() {
        // With no device_name set, the name is manufacturer and model, each trimmed and joined by
        // one space, as the next assertion shows.
        ShadowBuild.setManufacturer(" Acme ")
        ShadowBuild.setModel("X1 ")
        assertEquals("Acme X1", app.getDeviceName())
        // Once the global device_name setting is present, it takes precedence over manufacturer
        // and model.
        Settings.Global.putString(app.contentResolver, "device_name", "Lieferwagen 3")
        assertEquals("Lieferwagen 3", app.getDeviceName())

        // Without a JWT, the optional getter gives null and the requiring one throws.
        assertNull(app.getBearerToken())
        assertThrows(NoTokenException::class.java) { app.requireBearerToken() }
        app.serviceLocator.settings.head().getAuthentication().setJwt("jwt-1")
        // The token is returned with the Bearer prefix and one space.
        assertEquals("Bearer jwt-1", app.requireBearerToken())
    }

    @Test
    fun resetWipesSettingsTellsDartAndBroadcasts() {
        val settings = app.serviceLocator.settings
        settings.head().getAuthentication().setDeviceId(42)
        settings.head().getAuthentication().setJwt("jwt-1")
        // flush() writes the settings, which creates crypto.aes in the files directory.
        settings.flush()
        val primary = File(app.filesDir, "crypto.aes")
        assertTrue(primary.exists())

        val dartEvents = mutableListOf<Any?>()
        // Records the method field from each map argument that the app sends on the flutter
        // channel.
        app.flutterEngine!!.dartExecutor.setDartMethodCallHandler("de.draritra.gpsaugemobile/flutter") { call, result ->
            dartEvents += (call.arguments as Map<*, *>)["method"]
            result.success(null)
        }
        app.resetApp()
        // Runs the main-thread work that the reset posted, such as the Dart call and the
        // broadcast, before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(dartEvents.contains("_handleAppReset"))
        assertFalse(primary.exists())
        // Both the primary settings file and the second file are removed.
        assertFalse(File(app.filesDir, "crypto_b.aes").exists())
        // After the reset, the device id returns to 0 and the JWT to an empty string.
        assertEquals(0, settings.head().getAuthentication().getDeviceId())
        assertEquals("", settings.head().getAuthentication().getJwt())
        assertEquals(
            "de.draritra.gpsaugemobile.broadcast.RESET_APP",
            shadowOf(app).broadcastIntents.last().action
        )
    }
}
