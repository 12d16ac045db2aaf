/*
 * Converts packets to GatewayPacketModel records and passes them to the sender router in one call,
 * or makes no call when no packet is left.
 */
package sync

import app.di.AppComponent
import app.model2.GatewayPacketModel
import net.ixvevel.Packet

class PacketSinkSender (
	private val serviceLocator: AppComponent
) : PacketSink {
	override fun storePackets(vararg packets: Packet) {
		val models = mutableListOf<GatewayPacketModel>()
		
		for (packet in packets) {
			val binary = packet.toBytes()
			
			// A packet whose bytes are null is skipped. Each kept one expires 1,209,600,000 ms
			// after its timestamp, so a timestamp of 1,000 expires at 1,209,601,000.
			if (binary == null) {
				continue
			}
			//TODO Expire hard coded 14 * 24 * 60 * 60 * 1000L
			models += GatewayPacketModel(
				0L, 
				packet.timestamp, 
				packet.timestamp + 1209600000L,
				binary
			)
		}
		
		if (models.isEmpty()) {
			return
		}
		
		serviceLocator
			.senderRouter
			.sendPackets(
				*models.toTypedArray()
			)
	}
}
