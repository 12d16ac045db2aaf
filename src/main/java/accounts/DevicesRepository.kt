/*
 * Implements DevicesSource by running the device-list call from the shared ServiceProvider through
 * executeDeferred, so callers get a Kovenant Deferred that resolves with the devices or fails with
 * an Exception.
 */
package accounts

import api.ServiceProvider
import app.config.MobileApp
import app.device.DeviceItem
import app.util.executeDeferred
import nl.komponents.kovenant.Deferred

class DevicesRepository(private val app: MobileApp, private val repository: ServiceProvider) : DevicesSource {
	override fun getDevices(user: Int, password: String): Deferred<List<DeviceItem>, Exception>
	= executeDeferred { getRepository().getDevicesApi().getDevicesOfAccount(user, password) }

	fun getRepository() = repository
}
