/*
 * Declares sending any number of gateway packet models in a single vararg call.
 */
package app.sender

import app.model2.GatewayPacketModel

interface PacketTransmitter {
    fun sendPackets(vararg packets: GatewayPacketModel)
}
