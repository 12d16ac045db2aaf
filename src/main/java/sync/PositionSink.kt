/*
 * Receives a BLE tag's position, its event type and the BleConfig used for its payloads.
 */
package sync

import app.config2.BleConfig
import app.tracking.BleLocationHistoryEntry
import app.tracking.BleTag
import app.tracking.TagEventType

interface PositionSink {
	
	fun storeTagPosition(tag: BleTag, position: BleLocationHistoryEntry, status: TagEventType, config: BleConfig)
}
