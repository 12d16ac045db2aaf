/*
 * Drains four local backlog tables (locations, diagnostics, outgoing DOI messages and gateway
 * packets) toward remote services whenever processBacklog runs while connected. Each sender reads
 * a batch from its DAO on a Kovenant background task, deletes the batch and hands it to a service
 * taken from the AppComponent. A busy flag for each kind allows only one run of that kind at a
 * time. The flag is set on the calling thread and cleared inside or after the task. When a batch
 * comes back full, the sender calls itself again to take the next one.
 */
package app.background

import android.os.SystemClock
import app.core.ElapsedClock
import app.di.AppComponent
import app.model2.ConnectionState
import app.storage.PersistentQueue
import app.util.logDebug
import app.util.logError
import de.draritra.gpsaugemobile.data.room.LocalDatabase
import java.util.Calendar
import java.util.TimeZone
import nl.komponents.kovenant.task

class BacklogSender(
    private val database: LocalDatabase,
    private val serviceLocator: AppComponent,
    private val persistentStorage: PersistentQueue
) {
    /**
     * Each flag marks a run of its kind as in flight, so a second trigger returns at once;
     * sendMessages is guarded by both doiBusy and messagesBusy.
     */
    private var packetsBusy = false
    private var locationsBusy = false
    private var diagnosticsBusy = false
    private var messagesBusy = false
    private var doiBusy = false

    /**
     * Start time of the latest packet batch, used to ignore a packetsBusy flag that has stayed set
     * for more than ten minutes.
     */
    private var lastPacketTime: Long = 0 //elapsedRealTime


    @Synchronized
    private fun sendDiagnostics() {
        if (diagnosticsBusy) {
            logDebug("Working on diagnostics")
            return
        }
        diagnosticsBusy = true
        task {
            val limit = persistentStorage.head().getConfig().backlogConfig.sendAmount
            val diagnosticsToSend = database.diagnosticBacklogDao.getOldest(limit)
            if (diagnosticsToSend.isNullOrEmpty()) {
                diagnosticsBusy = false
                return@task
            }
            // Rows are deleted before sending, and the flag is cleared at once, so a new run can
            // start while this one is still sending; a send that throws is only logged.
            database.diagnosticBacklogDao
                .delete(*diagnosticsToSend.toTypedArray())
            diagnosticsBusy = false
            for (diagnostic in diagnosticsToSend) {
                try {
                    serviceLocator.remoteApi
                        .sendDiagnostic(diagnostic.toDiagnosticModel())
                } catch (ex: Exception) {
                    logError(
                        "Error sending diagnostic with id: ${diagnostic.id}",
                        ex, false
                    )
                }
            }
            logDebug("Sent ${diagnosticsToSend.size} diagnostics from backlog")
        }
    }

    @Synchronized
    private fun sendMessages() {
        if (messagesBusy || doiBusy) {
            logDebug("Working on DOI")
            return
        }
        doiBusy = true
        task {
            val messagesToSend = database.doiOutBacklogDao.getNextBatch(1)
            if (messagesToSend.isNullOrEmpty()) {
                // Returning here still completes the task successfully, so the success handler
                // below clears doiBusy.
                return@task
            }
            val message = messagesToSend.first() ?: return@task
            logDebug("Sending ${message.service} (${message.data.length}b) from backlog")
            // messagesBusy stays set until the sender's callback fires, which may be after this
            // task has finished and doiBusy has been cleared.
            messagesBusy = true
            serviceLocator.directDoiSender.send(
                message.service,
                message.data,
                message.timestamp,
                message.counter
            ) { success, failed ->
                if (success) {
                    database.doiOutBacklogDao.delete(message)
                }
                // A failed message stays in the table with its counter raised by one, so it is
                // retried on a later trigger instead of right away.
                if (failed) {
                    message.counter += 1
                    database.doiOutBacklogDao.update(message)
                }
                messagesBusy = false
                // Only success re-enters, so the backlog drains one message per send.
                if (success) {
                    sendMessages()
                }
            }
        }
            .success {
                doiBusy = false
            }.fail {
                logError("Error sending message from backlog", it, false)
                doiBusy = false
            }
    }

    @Synchronized
    private fun sendLocations() {
        if (locationsBusy) {
            logDebug("Working on Locations")
            return
        }

        locationsBusy = true
        task {
            val limit = persistentStorage.head().getConfig().backlogConfig.sendAmount
            val locationsToSend = database.locationBacklogDao.getOldest(limit)
            // Nothing is deleted unless there are rows, the clock has a time, the link is not
            // disconnected and data is allowed.
            if (locationsToSend.isNullOrEmpty() || ElapsedClock.currentTimeOrNull() == null ||
                serviceLocator.connectionStatus == ConnectionState.DISCONNECTED || !serviceLocator.isDataAllowed
            ) {
                locationsBusy = false
                return@task
            }
            // A batch equal to the limit suggests more rows remain, so the sender recurses below;
            // with a limit of 50, a batch of 50 recurses and a batch of 49 stops.
            val full = locationsToSend.count() == limit

            database.locationBacklogDao
                .delete(*locationsToSend.toTypedArray())
            locationsBusy = false

            val currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            currentDate.timeInMillis = ElapsedClock.currentTimeOrNull()!!
            val cy = currentDate.get(Calendar.YEAR)
            val cm = currentDate.get(Calendar.MONTH)
            val cd = currentDate.get(Calendar.DAY_OF_MONTH)

            val filteredLocations = locationsToSend.filter {
                val date = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                date.timeInMillis = it.timestamp
                val ly = date.get(Calendar.YEAR)
                val lm = date.get(Calendar.MONTH)
                val ld = date.get(Calendar.DAY_OF_MONTH)
                when {
                    ly == cy -> {
                        // Keeps locations from the current month and, from the previous month,
                        // only days after today's day; on 15 March, 20 Feb is kept, while 10 Feb
                        // and 15 Feb are dropped.
                        !(lm != cm && (lm != cm - 1 || ld <= cd))
                    }
                    ly == cy - 1 -> {
                        // In January the previous month is last year's December, because cm - 1 is
                        // -1 there; on 10 Jan, 20 Dec is kept and 5 Dec is dropped.
                        lm == Calendar.DECEMBER && cm == Calendar.JANUARY && ld > cd
                    }
                    else -> false
                }

            }.toTypedArray()
            if (filteredLocations.isNotEmpty()) {
                serviceLocator.locationSink.storeLocations(*filteredLocations)
            }
            if (full) {
                sendLocations()
            }
        }
    }

    private fun sendPackets() {
        val currentTime = SystemClock.elapsedRealtime()
        val timeSinceLastPacket = currentTime - lastPacketTime
        // Unlike the other senders this method is not @Synchronized, so the check is repeated
        // inside the task; 60 * 10000 ms is ten minutes, after which a flag that is still set is
        // overridden.
        if (packetsBusy && timeSinceLastPacket <= 60 * 10000) {
            logDebug("Working on Packets")
            return
        }

        task {
            if (packetsBusy && timeSinceLastPacket <= 60 * 10000) {
                logDebug("Working on Packets 2")
                return@task
            }
            packetsBusy = true
            val startTime = SystemClock.elapsedRealtime()
            lastPacketTime = startTime
            val limit = 10
            val packetsToSend = database.gatewayBacklogDao.getNewest(limit)
            if (packetsToSend.isNullOrEmpty()) {
                packetsBusy = false
                return@task
            }
            if (ElapsedClock.currentTimeOrNull() == null) {
                packetsBusy = false
                return@task
            }
            if (serviceLocator.connectionStatus == ConnectionState.DISCONNECTED) {
                packetsBusy = false
                return@task
            }
            if (!serviceLocator.isDataAllowed) {
                packetsBusy = false
                return@task
            }
            val full = packetsToSend.count() == limit

            database.gatewayBacklogDao
                .delete(*packetsToSend.toTypedArray())

            // Packets whose getValidUntil is earlier than the clock's current time are dropped,
            // and they were already deleted above.
            val filtered = packetsToSend.filter {
                val currentTime = ElapsedClock.currentTime()
                currentTime <= it.getValidUntil()
            }.toTypedArray()

            serviceLocator.transport.sendPackets(*filtered)

            if (full) {
                val endTime = SystemClock.elapsedRealtime()
                // Each full batch takes at least one second; a batch that finishes in 300 ms
                // sleeps 700 ms before the next.
                val diff = endTime - startTime
                //apply a minimum delay for huge backlogs
                if (diff < 1000) {
                    SystemClock.sleep(1000 - diff)
                }
                packetsBusy = false
                // The flag is cleared before recursing so the nested call passes its busy check.
                sendPackets()
            } else {
                packetsBusy = false
            }

        }.fail {
            // A nested batch started above owns the flag, so only a failed run clears it here.
            packetsBusy = false
        }
    }

    fun processBacklog() {
        logDebug("Process Backlog ${serviceLocator.connectionStatus}")
        // Nothing runs unless the connection is exactly CONNECTED; locations, diagnostics,
        // messages and packets are then started in that order, each on its own task.
        if (serviceLocator.connectionStatus != ConnectionState.CONNECTED) {
            return
        }
        sendLocations()
        sendDiagnostics()
        sendMessages()
        sendPackets()
    }

    fun resumeMessages() {
        if (serviceLocator.connectionStatus != ConnectionState.CONNECTED) {
            return
        }
        sendMessages()
    }

    fun onStart() {
    }

    fun onStop() {
    }
}
