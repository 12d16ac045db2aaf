/*
 * Receives one or more GPS locations to store or forward.
 */
package sync

import app.model2.GpsLocationModel

interface LocationSink {
	fun storeLocations(vararg locations: GpsLocationModel)
}
