/*
 * Checks that the settings queue is stored encrypted, survives a restart and recovers from bad
 * files. Once a device id is set, flush writes a primary and a backup file under filesDir, and
 * loading tries the primary, then the backup, then the defaults. When writing fails, the values
 * stay in memory and a copy goes to default shared preferences under "backup-storage", which the
 * next load uses once and then removes.
 */
package app.storage

import androidx.preference.PreferenceManager
import api.ServiceProvider
import app.config.MobileApp
import app.di.AppComponentImpl
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilePersistentQueueTest {
    private val app get() = RuntimeEnvironment.getApplication() as MobileApp
    private val primary get() = File(app.filesDir, "crypto.aes")
    private val backup get() = File(app.filesDir, "crypto_b.aes")

    /** The settings as a new start of the app reads them. */
    private fun afterRestart() = AppComponentImpl(app, app.database, ServiceProvider()).settings.head()

    /**
     * All three values go through head() and are written by a single flush.
     */
    private fun storeDevice(settings: PersistentQueue) {
        settings.head().getAuthentication().setDeviceId(42)
        settings.head().getAuthentication().setJwt("jwt-1")
        settings.head().getConfig().checkInternetInterval = 77
        settings.flush()
    }

    @Test
    fun settingsSurviveRestartEncryptedWithBackupFile() {
        val settings = app.serviceLocator.settings
        // nothing is written while no device id is set
        settings.flush()
        assertFalse(primary.exists())

        storeDevice(settings)
        assertTrue(primary.exists() && backup.exists())
        // ISO_8859_1 maps each byte to one char, so this searches the raw bytes for the JWT text.
        assertFalse(String(primary.readBytes(), Charsets.ISO_8859_1).contains("jwt-1"))
        afterRestart().let {
            assertEquals(42, it.getAuthentication().getDeviceId())
            assertEquals("jwt-1", it.getAuthentication().getJwt())
            assertEquals(77, it.getConfig().checkInternetInterval)
        }

        // a corrupt file falls back to the backup file, then to the defaults
        primary.writeBytes(ByteArray(100) { 7 })
        // Bytes of 7 do not make a readable file, so the device id can only have come from the
        // backup.
        assertEquals(42, afterRestart().getAuthentication().getDeviceId())
        // so do an empty and a missing one
        primary.writeBytes(ByteArray(0))
        assertEquals(42, afterRestart().getAuthentication().getDeviceId())
        primary.delete()
        assertEquals(42, afterRestart().getAuthentication().getDeviceId())
        // With the primary gone and the backup unreadable, only the defaults are left: device id 0
        // and an interval of 30.
        backup.writeBytes("{not json".toByteArray())
        afterRestart().let {
            assertEquals(0, it.getAuthentication().getDeviceId())
            assertEquals(30, it.getConfig().checkInternetInterval)
        }
    }

    @Test
    fun failedWriteKeepsSettingsAndLeavesPreferenceCopy() {
        // a directory in place of the file makes every write fail
        primary.mkdirs()
        val settings = app.serviceLocator.settings
        storeDevice(settings)

        assertEquals(42, settings.head().getAuthentication().getDeviceId())
        assertEquals("jwt-1", settings.head().getAuthentication().getJwt())
        // The failed primary write leaves the backup unwritten as well.
        assertFalse(backup.exists())
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertNotNull(prefs.getString("backup-storage", null))

        // the next start reads the copy once and drops it
        assertEquals(42, afterRestart().getAuthentication().getDeviceId())
        assertFalse(prefs.contains("backup-storage"))
    }
}
