/*
 * Pairs an extender requirements response with the BLE device it belongs to.
 */
package app.requirements

import app.ble2.BleDevice
import app.model.GetExtenderRequirementsResponse

data class GetDeviceRequirementsModel(
    val response: GetExtenderRequirementsResponse,
    val device: BleDevice
)
