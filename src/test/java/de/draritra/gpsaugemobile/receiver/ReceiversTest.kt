/*
 * Sends system broadcasts to the app's receivers. Boot completed must start LocationService_ only
 * when tracking is set up and saved. An install referrer is stored under "auth_token" only when it
 * is a UUID.
 */
package de.draritra.gpsaugemobile.receiver

import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import app.config.MobileApp
import de.draritra.gpsaugemobile.service.location.LocationService_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp

    /** The boot receiver reads the storage on a worker, then starts the service on the main thread. */
    private fun trackingStartedAfterBoot(): Boolean {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Up to 100 rounds of about 20 ms each: run the main looper, then drain every started
        // service; returns false if LocationService_ never appears.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                if (started.component?.className == LocationService_::class.java.name) return true
            }
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun bootStartsTrackingOnlyWhenItIsOn() {
        // There is no device id yet, so nothing is started within the wait.
        assertFalse(trackingStartedAfterBoot())
        // Tracking on: a registered device, saved to disk
        val settings = app.serviceLocator.settings
        settings.head().getAuthentication().setDeviceId(5)
        // The boot receiver reads the stored file, so the device id must be flushed to disk first.
        settings.flush()
        assertTrue(trackingStartedAfterBoot())
    }

    @Test
    fun installReferrerIsKeptOnlyWhenItIsAUuid() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        fun referrer(value: String) {
            app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Not a UUID, so nothing is stored.
        referrer("utm_source=store")
        assertNull(prefs.getString("auth_token", null))
        referrer("0f8fad5b-d9cb-469f-a165-70867728950e")
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", prefs.getString("auth_token", null))
    }
}
