package sync

import app.di.AppComponent
import app.model2.GatewayPacketModel
import app.model2.GpsLocationModel

class LocationSender(
        private val serviceLocator: AppComponent
) : LocationSink {
	override fun storeLocations(vararg locations: GpsLocationModel) {
		val list = mutableListOf<GpsLocationModel>()

		for (i in locations) {
			if (i.getDeviceId() != 0) {
				list.add(i)
			}
		}

		val map = list.map {
			GatewayPacketModel(
				0L,
				it.getTimestamp(),
				it.getTimestamp() + 1209600000L,
				it.toBytes()
			)
		}

		if (map.isEmpty()) {
			return
		}

		serviceLocator
			.getSenderRouter()
			.sendPackets(
				*map.toTypedArray()
			)
	}
}
