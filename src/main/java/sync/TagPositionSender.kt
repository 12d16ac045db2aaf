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
		
		if (status != TagEventType.LOST_TAG) {
			payloads += tag.getInfo().getPayloads(config) ?: listOf<TagPayload>()
		}
		
		payloads += BleEndIdentifier()
		
		val bytes =
			BluetoothLivePacket(
				Base64Codec.decodeHex(tag.getIdentifier().replace(":", "")),
				position.getTimestamp(),
				position.getLatitude(),
				position.getLongitude(),
				status.getStatusInt(),
				position.getRssi(),
				payloads
			).encode()
	    
	    if (bytes == null) {
	    	return
	    }
	    
		serviceLocator
			.getSenderRouter()
			.sendPackets(
				GatewayPacketModel(
					0, 
					position.getTimestamp(),
					position.getTimestamp() + 1209600000L,
					bytes
				)
			)
	}
}
