/*
 * Feeds data messages and a new token straight into the Firebase messaging service. Known "action"
 * values become local broadcasts, and a config message needs an integer "version". A new token is
 * stored on MobileApp, and a SetPushServiceWorker request is enqueued for it.
 */
package app.push

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.config.MobileApp
import com.google.firebase.messaging.RemoteMessage
import de.draritra.gpsaugemobile.data.work.SetPushServiceWorker
import de.draritra.gpsaugemobile.service.FcmNotificationService_
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val service = Robolectric.buildService(FcmNotificationService_::class.java).create().get()

    private fun message(vararg data: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    /**
     * Only actions under the app's own prefix count, so other broadcasts Robolectric records do
     * not affect the assertions.
     */
    private fun broadcasts(): List<Intent> =
        shadowOf(app).broadcastIntents.filter { it.action!!.startsWith("de.draritra.gpsaugemobile.broadcast.") }

    @Test
    fun dataMessagesBecomeBroadcasts() {
        service.onMessageReceived(message("action" to "new_doi_message"))
        service.onMessageReceived(message("action" to "new_config", "version" to "7"))
        val sent = broadcasts()
        assertEquals(listOf("de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI", "de.draritra.gpsaugemobile.broadcast.NEW_CONFIG"),
            sent.map { it.action })
        // The version arrives as the string "7" and goes on as an int extra; -1 would mean it was
        // missing.
        assertEquals(7, sent[1].getIntExtra("version", -1))
    }

    @Test
    fun configMessageWithoutUsableVersionSendsNothing() {
        // "seven" does not parse as an integer and the next message has no version, so both are
        // dropped, as is the unknown action.
        service.onMessageReceived(message("action" to "new_config", "version" to "seven"))
        service.onMessageReceived(message("action" to "new_config"))
        service.onMessageReceived(message("action" to "unknown"))
        assertEquals(emptyList<Intent>(), broadcasts())
    }

    @Test
    fun newTokenIsKeptAndItsRegistrationEnqueued() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        service.onNewToken("token-1")
        assertEquals("token-1", app.fcmToken)
        // Waits for a network: queued, not run
        val queued = WorkManager.getInstance(app).getWorkInfosByTag(SetPushServiceWorker::class.java.name).get()
        // A synchronous executor would run the work at once if its constraints were met, so
        // ENQUEUED shows it is waiting; the lookup uses the worker class name, which WorkManager
        // adds as a tag to each request.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), queued.map { it.state })
    }
}
