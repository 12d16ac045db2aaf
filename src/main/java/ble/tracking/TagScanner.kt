/*
 * Declares how a tag scanner takes advertisements and locations, keeps tags by address, expires
 * them and reports readiness.
 */
package ble.tracking

import android.location.Location
import app.tracking.BleTag
import com.google.gson.JsonArray

interface TagScanner {
  val tagsJson: JsonArray
  fun onScan(address: String, rssi: Int, data: ByteArray)
  fun onLocation(location: Location)
  fun start()
  fun stop()
  fun removeExpired()
  fun getTag(address: String): BleTag?
  val isReady: Boolean
  fun clearTags()
}
