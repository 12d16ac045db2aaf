/*
 * Pairs a device id, editable name and type with a nullable scan result.
 */
package app.ble2

import android.bluetooth.le.ScanResult
import app.model2.DeviceType

data class BleDevice(val deviceId: Int, var name: String, var type: DeviceType, var result: ScanResult?)
