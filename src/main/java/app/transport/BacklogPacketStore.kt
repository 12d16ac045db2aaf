/*
 * Implements PacketTransmitter by inserting the packets into the backlog DAO instead of sending
 * them, then logging the stored total.
 */
package app.transport

import app.backlog.GatewayBacklogDao
import app.model2.GatewayPacketModel
import app.sender.PacketTransmitter
import app.util.logLazy

class BacklogPacketStore(private val gatewayBacklogDao: GatewayBacklogDao): PacketTransmitter {

    override fun sendPackets(vararg packets: GatewayPacketModel) {

        gatewayBacklogDao.insert(*packets)

        logLazy { "There are now ${gatewayBacklogDao.count()} packets to send" }

    }
}
