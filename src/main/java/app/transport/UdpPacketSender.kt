/*
 * Sends each packet's data as one UDP datagram to the configured server host and port, over a new
 * socket opened on each call and closed afterwards.
 */
package app.transport

import app.config.ServerConfig
import app.model2.GatewayPacketModel
import app.sender.PacketSender
import app.util.logDebug
import app.util.toHexString
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class UdpPacketSender: PacketSender {

    @ExperimentalUnsignedTypes
    override fun sendPackets(vararg packets: GatewayPacketModel) {

        val socket = DatagramSocket()

        try {
            packets.forEach { gatewayPacketModel ->

                val data = gatewayPacketModel.getData()

                logDebug("Send Data: ${data.toHexString()}")

                // The host is looked up again for every packet; if a lookup throws, the remaining
                // packets are not sent.
                val packet = DatagramPacket(data, data.size, InetAddress.getByName(ServerConfig.serverHost), ServerConfig.serverPort)
                socket.send(packet)
            }
        } finally {
            // Also when a lookup or send throws.
            socket.close()
        }

    }
}
