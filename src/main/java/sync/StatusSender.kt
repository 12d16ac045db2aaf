/*
 * Builds one GpsLocationModel from the stored settings and hands it to the location sink on a
 * background task.
 */
package sync

import app.core.ElapsedClock
import app.di.AppComponent
import app.model2.GpsLocationModel
import nl.komponents.kovenant.task

/**
 * Sends the device's status at once (e.g. after Flutter changed the info bits): the last sent
 * position, stamped now, with the stored info bits and mileage, through the location sink like a
 * recorded fix. The status carries no motion, so speed, bearing, height and satellites are 0.
 * Nothing is sent before a first position or while tracking is disabled.
 */
class StatusSender(private val serviceLocator: AppComponent) {
	fun send() {
		val storage = serviceLocator.settings.head()
		if (!storage.isTrackingEnabled()) return
		val data = storage.getData()
		val coordinate = data.getLastSentCoordinate() ?: return
		// The info bits pass through toUByte, which keeps only their low 8 bits as a value from 0
		// to 255; -1 becomes 255.
		val model = GpsLocationModel(
			storage.getAuthentication().getDeviceId(),
			coordinate.getLatitude(),
			coordinate.getLongitude(),
			0f,
			0f,
			0.0,
			0,
			ElapsedClock.currentTime(),
			data.getInfoBits().toUByte().toInt(),
			data.getMileage()
		)
		// send returns before the sink stores the model. A failure in storeLocations ends up in
		// the task's promise and is never thrown to the caller.
		task { serviceLocator.locationSink.storeLocations(model) }
	}
}
