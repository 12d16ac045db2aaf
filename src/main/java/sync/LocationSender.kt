/*
 * Drops locations without a device id, wraps the rest as gateway packets stamped with their
 * timestamp, and hands them to the sender router in one batch.
 */
package sync

import app.di.AppComponent
import app.model2.GatewayPacketModel
import app.model2.GpsLocationModel

class LocationSender(
        private val serviceLocator: AppComponent
) : LocationSink {
	override fun storeLocations(vararg locations: GpsLocationModel) {
		val list = mutableListOf<GpsLocationModel>()

		for (location in locations) {
			// A deviceId of 0 means the location is skipped, and if every location is skipped
			// nothing is sent.
			if (location.deviceId != 0) {
				list.add(location)
			}
		}

		val packets = list.map {
			GatewayPacketModel(
				0L,
				it.timestamp,
				it.timestamp + 1209600000L,
				it.toBytes()
			)
		}

		if (packets.isEmpty()) {
			return
		}

		serviceLocator
			.senderRouter
			.sendPackets(
				*packets.toTypedArray()
			)
	}
}
