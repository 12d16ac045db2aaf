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
        var settled = false

        serviceLocator.positionSender.sendPositions(*packets)
            .promise
            .success { response ->
                if (response.success) {
                    logDebug("Sent Packet successful: ${packets.joinToString(",\n") { it.getData().toHexString() } }")
                } else {
                    logWarning("Error sending packets")
                    serviceLocator.backlogStore.storePackets(*packets)
                }
            }
            .fail { error ->
                logError("Error sending packets", error)
                serviceLocator.backlogStore.storePackets(*packets)
            }.always {
                // Runs after either success or fail, waking the thread waiting below. The flag keeps
                // the wake-up when the request settles before the caller starts waiting.
                synchronized(wait) {
                    settled = true
                    wait.notifyAll()
                }
             }

                // must wait for this to finish
        synchronized(wait) {
            // Waits only while the request is still open, so returning relies on the flag above.
            while (!settled) wait.wait()
        }

    }

}
