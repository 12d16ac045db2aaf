/*
 * Runs a self-posting chain on the handler thread. persist checks two dirty flags on the loaded
 * data and writes the small fields to preferences, the whole file, or both as needed. stop drops
 * the chain and posts one last persist.
 */
package app.background

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import app.config.MobileApp
import app.di.AppComponent

/**
 * Saves changed state on the handler thread every PERSIST_INTERVAL and on stop. Mileage, last
 * coordinate, DOI ids to confirm and info bits go to the "data_external" preferences, which
 * FilePersistentQueue lays over the stored file when it loads; version changes flush the file.
 */
class StatePersister(
    private val serviceLocator: AppComponent,
    handlerThread: HandlerThread,
    private val app: MobileApp
) : Runnable {

    companion object {
        private const val PERSIST_INTERVAL = 10 * 1000L
    }

    private val handler = Handler(handlerThread.looper)

    private fun persist() {
        // Nothing loaded (or just deleted by a reset) means nothing to save.
        val storage = serviceLocator.settings.peek() ?: return
        val data = storage.getData()
        // The external flag is checked first; when the coordinate is missing, the file is flushed
        // instead of writing preferences.
        if (data.getExternalChanges()) {
            data.setExternalChanges(false)
            val coordinate = data.getLastSentCoordinate()
            if (coordinate == null) {
                // The preferences would load back a missing coordinate as 0,0, so the file takes it.
                serviceLocator.settings.flush()
            } else {
                // Doubles are stored as raw bits because preferences have no double type, so they
                // come back bit for bit. DOI ids are joined with commas, e.g. [4, 7] gives "4,7",
                // and a null list gives "". apply writes in the background.
                app.getSharedPreferences("data_external", Context.MODE_PRIVATE).edit()
                    .putLong("ps_mileage", data.getMileage().toRawBits())
                    .putString("ps_confirm", data.getDoiMessagesToConfirm()?.joinToString(",") ?: "")
                    .putLong("ps_last_lat", coordinate.getLatitude().toRawBits())
                    .putLong("ps_last_lon", coordinate.getLongitude().toRawBits())
                    .putInt("ps_info_bits", data.getInfoBits())
                    .apply()
            }
        }
        if (data.getChanges()) {
            data.setChanges(false)
            serviceLocator.settings.flush()
        }
    }

    fun start() {
        handler.removeCallbacks(this)
        handler.postDelayed(this, PERSIST_INTERVAL)
    }

    fun stop() {
        handler.removeCallbacks(this)
        // Posted rather than called, so the last save runs on the handler thread after any save
        // already running there.
        handler.post { persist() }
    }

    override fun run() {
        handler.postDelayed(this, PERSIST_INTERVAL)
        persist()
    }
}
