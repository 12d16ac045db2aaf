/*
 * flush repeats query, delete and hand-on until a batch comes back short or empty. The batch size
 * is read from config once per flush.
 */
package app.backlog

import app.di.AppComponent
import app.util.logDebug
import de.draritra.gpsaugemobile.data.room.LocalDatabase

/**
 * Flushes the location backlog: its rows go, oldest first and one batch at a time, to the
 * location sink, which sends them on or keeps them in the packet backlog while offline. A batch
 * is deleted before it is handed on, as BacklogSender does.
 */
class BacklogManagerImpl(
    private val serviceLocator: AppComponent,
    private val database: LocalDatabase,
) : BacklogManager
{
    // Locks on this instance, so two flushes never take the same rows.
    @Synchronized
    override fun flush()
    {
        val locationBacklog = database.locationBacklogDao
        val limit = serviceLocator.settings.head().getConfig().backlogConfig.sendAmount
        while (true)
        {
            val locations = locationBacklog.getOldest(limit)
            if (locations.isEmpty())
            {
                return
            }
            locationBacklog.delete(*locations.toTypedArray())
            logDebug("Flushing ${locations.size} locations from backlog")
            serviceLocator.locationSink.storeLocations(*locations.toTypedArray())
            // Example: a limit of 50 and 120 rows give batches of 50, 50 and 20, and the short
            // last batch ends the loop without another query.
            if (locations.size < limit)
            {
                return
            }
        }
    }
}
