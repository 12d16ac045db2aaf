package app.transport

import app.di.AppComponent
import app.model2.GatewayPacketModel
import app.sender.PacketSender
import app.util.logDebug
import app.util.logError
import app.util.logWarning
import app.util.toHexString

class SyncPacketSender(val serviceLocator: AppComponent): PacketSender {

    /**
     * Blocks the calling thread until the request settles; rejected or failed sends are stored in
     * the backlog instead of being dropped.
     */
    override fun sendPackets(vararg packets: GatewayPacketModel) {
        val wait = Object()

        serviceLocator.authProvider.sendPackets(*packets)
            .promise
            .success { response ->
                if (response.success) {
                    logDebug("Sent Packet successful: ${packets.joinToString(",\n") { it.data.toHexString() } }")
                } else {
                    logWarning("Error sending packets")
                    serviceLocator.backlogStore.sendPackets(*packets)
                }
            }
            .fail { error ->
                logError("Error sending packets", error)
                serviceLocator.backlogStore.sendPackets(*packets)
            }.always {
                // Runs after either success or fail, waking the thread waiting below.
                synchronized(wait) { wait.notifyAll() }
             }

                // must wait for this to finish
        synchronized(wait) {
            // Long.MAX_VALUE means no practical timeout, so returning relies on the notify above.
            wait.wait(Long.MAX_VALUE)
        }

    }

}
