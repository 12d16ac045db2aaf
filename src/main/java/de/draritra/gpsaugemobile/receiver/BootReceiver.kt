/*
 * After a device boot, restarts the location service if the stored authentication shows tracking
 * as active. The queue is read in a background task, and the service is started on the UI thread
 * once that read succeeds.
 */
package de.draritra.gpsaugemobile.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import de.draritra.gpsaugemobile.service.location.LocationService_
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi
import app.storage.FilePersistentQueue

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Also accepts the QUICKBOOT_POWERON action string alongside the standard boot action.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == "android.intent.action.QUICKBOOT_POWERON") {
            if (context != null) task { FilePersistentQueue(context).poll() }.successUi {
                // Any nonzero trackingStatus restarts the service; Android O and later need
                // startForegroundService when starting from the background.
                if (it.getAuthentication().trackingStatus() != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { context.startForegroundService(LocationService_.newIntentBuilder(context).get())
                    } else context.startService(LocationService_.newIntentBuilder(context).get())
                } } }
    }
}
