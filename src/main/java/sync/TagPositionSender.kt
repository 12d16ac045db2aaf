/*
 * Encodes a BLE tag sighting as a BluetoothLivePacket and sends it through the sender router as
 * one gateway packet stamped with the sighting time.
 */
package sync

import app.config2.BleConfig
import app.core.Base64Codec
import app.di.AppComponent
import app.model2.GatewayPacketModel
import app.ble.BleEndIdentifier
import app.tracking.BleLocationHistoryEntry
import app.tracking.BleTag
import app.tracking.TagEventType
import app.tracking.TagPayload
import ble.tracking.BluetoothLivePacket

class TagPositionSender (
	private val serviceLocator: AppComponent
) : PositionSink {
	override fun storeTagPosition(
		tag: BleTag,
		position: BleLocationHistoryEntry,
		status: TagEventType,
		config: BleConfig
	) {
		val payloads = mutableListOf<TagPayload>()
		
		// Lost tags skip the tag's own payloads, and a null from getPayloads adds none.
		if (status != TagEventType.LOST_TAG) {
			payloads += tag.info.getPayloads(config) ?: listOf<TagPayload>()
		}
		
		// This marker is always appended last, so even a lost tag's packet carries one payload.
		payloads += BleEndIdentifier()
		
		// The identifier has its colons removed before hex decoding, so AA:BB is decoded as AABB.
		val bytes =
			BluetoothLivePacket(
				Base64Codec.decodeHex(tag.identifier.replace(":", "")),
				position.timestamp,
				position.latitude,
				position.longitude,
				status.statusInt,
				position.rssi,
				payloads
			).encode()
	    
	    if (bytes == null) {
	    	return
	    }
	    
		serviceLocator
			.senderRouter
			.sendPackets(
				GatewayPacketModel(
					0, 
					position.timestamp,
					position.timestamp + 1209600000L,
					bytes
				)
			)
	}
}
