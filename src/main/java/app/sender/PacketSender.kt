/*
 * Declares one operation that sends one or more gateway packet models.
 */
package app.sender

import app.model2.GatewayPacketModel

interface PacketSender {
    fun sendPackets(vararg packets: GatewayPacketModel)
}
