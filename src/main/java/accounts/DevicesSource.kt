/*
 * Abstracts fetching an account's device list asynchronously as a Kovenant Deferred.
 */
package accounts

import app.device.DeviceItem
import nl.komponents.kovenant.Deferred

interface DevicesSource {
	fun getDevices(user: Int, password: String): Deferred<List<DeviceItem>, Exception>
}
