/*
 * Stores outgoing DOI messages in the local out-backlog table instead of sending them. The insert
 * runs as a background task, and the callback reports sent=true, serverError=false once it
 * succeeds, or false, false if it fails.
 */
package doi

import app.config.MobileApp
import app.persistence.DoiOutBacklogEntity
import app.util.logDebug
import app.util.logLazy
import nl.komponents.kovenant.task

class BacklogDoiSender(val app : MobileApp) : DoiSender {
    override fun send(service: String, data: String, timestamp: Long, counter: Int, callback: ((sent: Boolean, serverError: Boolean) -> Unit)?) {
        task {
            app.database.doiOutBacklogDao.insert(DoiOutBacklogEntity(0L, service, data, timestamp, counter))
        }.success {
            // The row count is only logged here; sent=true means stored, not delivered.
            logLazy {
                "There are now ${app.database.doiOutBacklogDao.getAll().size} doi messages in out backlog"
            }

            callback?.invoke(true, false)
        }.fail { ex ->
            callback?.invoke(false, false)
            logDebug("Error inserting doi out message into backlog")
        }
    }
}
