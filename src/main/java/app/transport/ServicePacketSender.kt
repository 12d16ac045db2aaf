/*
 * Forwards the packets unchanged to the transport, read from the service locator on each call.
 */
package app.transport

import app.di.AppComponent
import app.model2.GatewayPacketModel
import app.sender.PacketTransmitter

class ServicePacketSender(private val serviceLocator: AppComponent): PacketTransmitter {

    override fun sendPackets(vararg packets: GatewayPacketModel) {
        serviceLocator.transport.sendPackets(*packets)
    }

}
