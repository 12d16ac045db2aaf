/*
 * Handles Firebase push messages and token refreshes. Incoming messages are dispatched on their
 * "action" data field into app-wide broadcasts. A new token is stored on the injected app and
 * registered through a queued worker request.
 */
package app.push

import android.annotation.SuppressLint
import android.content.Intent
import androidx.work.WorkManager
import app.config.MobileApp
import app.util.logDebug
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.draritra.gpsaugemobile.data.work.SetPushServiceWorker
import org.androidannotations.annotations.App
import org.androidannotations.annotations.EService

@SuppressLint("Registered")
@EService
open class PushMessageService : FirebaseMessagingService() {

    @App
    protected lateinit var app: MobileApp

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val action = remoteMessage.data["action"]
        logDebug("Received $action with data ${remoteMessage.data}")
        // A non-numeric version makes toInt throw. The catch swallows the exception, so the
        // message is dropped without a broadcast.
        try {
            when (action) {
                "new_doi_message" -> {
                    sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI"))
                }
                "new_config" -> {
                    val version = remoteMessage.data["version"]?.toInt()
                    // A message with no version sends nothing.
                    if (version != null) {
                        Intent("de.draritra.gpsaugemobile.broadcast.NEW_CONFIG").apply {
                            putExtra("version", version)
                        }.also {
                            sendBroadcast(it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onNewToken(token: String) {
        // The token is stored on the app before the worker request that carries it is enqueued.
        app.fcmToken = token
        val data = SetPushServiceWorker.buildRequest(app, "FCM", token)
        WorkManager.getInstance(this).enqueue(data)
    }

    companion object {
    }
}
