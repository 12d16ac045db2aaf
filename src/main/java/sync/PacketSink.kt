/*
 * Accepts one or more Packet objects for storage or delivery.
 */
package sync

import net.ixvevel.Packet

interface PacketSink {
	
	fun storePackets(vararg packets: Packet)
}
