/*
 * Tracks BLE tags by pairing each advertisement with the latest GPS fix and raises events through
 * a background store call. onScan runs only while the fix is fresh. It gives each advertisement to
 * the parsers, creates or updates a BleTag keyed by address, trims its history, and sends
 * FOUND_NEW_TAG after enough sightings or DATA_CHANGED later on. onLocation counts down each tag's
 * resend timer while driving and sends UPDATE_LOCATION when the timer runs out. removeExpired
 * drops tags not seen within the lost timeout, and it reports them as lost only if they were found
 * before.
 */
package ble.tracking

import advert.filter.AddressPrefixInfo
import advert.filter.AppleBeaconInfo
import advert.filter.B400Info
import advert.filter.CustomAddressInfo
import advert.filter.ElaInfo
import advert.filter.ManufacturerInfo
import advert.filter.NamePrefixInfo
import advert.filter.UuidInfo
import advert.parse.getDeviceName
import advert.parse.parseTypeMap
import android.location.Location
import android.os.SystemClock
import app.config.MobileApp
import app.config2.BleConfig
import app.core.ElapsedClock
import app.tracking.BleLocationHistoryEntry
import app.tracking.BleTag
import app.tracking.TagEventType
import app.tracking.TagInfo
import app.tracking.TagParser
import app.util.TimeUtils
import app.util.logDebug
import com.google.gson.JsonArray
import java.util.Locale
import kotlin.math.min
import nl.komponents.kovenant.task

class TagTracker(val app: MobileApp) : TagScanner {
  /**
   * The order matters because the first parser that returns non-null decides the TagInfo.
   */
  private val parsers: List<TagParser> = listOf(
    ElaInfo,
    B400Info,
    AddressPrefixInfo,
    ManufacturerInfo,
    UuidInfo,
    AppleBeaconInfo,
    NamePrefixInfo,
    CustomAddressInfo
  )
  private var lastLocation: Location? = null
  /**
   * This is in elapsed-realtime milliseconds and is compared against positionValidTimeout given in
   * seconds.
   */
  private var lastLocationTime: Long = 0
  private var scanCount: Long = 0
  /**
   * Keys are the addresses exactly as onScan receives them.
   */
  private val tags: MutableMap<String, BleTag> = mutableMapOf()
  private var ready = false

  private fun parseRecord(address: String, data: Map<Int, List<ByteArray>>, config: BleConfig): TagInfo? {
    for (parser in parsers) {
      val info = parser.parse(address, data, config)
      if (info != null)
        return info
    }
    return null
  }

  private fun reportLost(tag: BleTag) {
    if (!tag.sentFound) return
    // The lost event reuses the history entry with the strongest RSSI, and nothing is sent if the
    // history is empty.
    val lastLoc = tag.history.maxByOrNull { it.rssi } ?: return
    val config = app.serviceLocator.settings.head().getConfig().ble
    notifyEvent(tag, lastLoc, TagEventType.LOST_TAG, config)
  }

  private fun notifyEvent(tag: BleTag, entry: BleLocationHistoryEntry, type: TagEventType, config: BleConfig) {
    // lastSeen works as a countdown in milliseconds, and each sent event resets it to the full
    // resend timeout.
    tag.lastSeen = app.serviceLocator.settings.head().getConfig().ble.resendTagWhileDrivingTimeout.toLong() * 1000
    tag.lastSent = SystemClock.elapsedRealtime()
    tag.lastSentSecondsOfYear = TimeUtils.secondsOfYear(entry.timestamp)
    logDebug("$type $tag")
    // Storage runs asynchronously, so the caller does not wait for it and any failure there does
    // not reach onScan.
    task {
      app.serviceLocator.positionSink.storeTagPosition(tag, entry, type, config)
    }
  }

  override val tagsJson: JsonArray
    get() {
      val list = JsonArray()
      val config = app.serviceLocator.settings.head().getConfig().ble
      for (tag in tags.values)
        list.add(tag.toJson(config))
      return list
    }

  override fun onScan(address: String, rssi: Int, data: ByteArray) {
    val config = app.serviceLocator.settings.head().getConfig().ble
    if (!config.enabled)
      return
    scanCount += 1
    val location = lastLocation ?: return
    // A fix older than positionValidTimeout seconds makes the scan be ignored, so no stale
    // coordinates are attached.
    if (SystemClock.elapsedRealtime() - lastLocationTime > config.positionValidTimeout * 1000) return
    val parsed = data.parseTypeMap()
    val tagInfo = parseRecord(address, parsed, config) ?: return
    var tag: BleTag? = tags[address]
    if (tag == null) {
      tag = BleTag(address)
      tag.info = tagInfo
      tag.lastInfo = tagInfo
      tag.lastSeen = config.resendTagWhileDrivingTimeout.toLong() * 1000
      tags[address] = tag
    }
    val lastPosition = BleLocationHistoryEntry(SystemClock.elapsedRealtime(), ElapsedClock.currentTime(), rssi, location.latitude, location.longitude)
    tag.lastSeenPosition = lastPosition
    tag.history.add(lastPosition)
    tag.lastInfo = tagInfo
    tag.rssi = rssi
    tag.timestamp = System.currentTimeMillis()
    tag.name = parsed.getDeviceName()
    // Entries older than keepHistoryTime are removed from the front, which assumes the history
    // grows in time order.
    val removeBefore = SystemClock.elapsedRealtime() - config.keepHistoryTime.toLong() * 1000
    while (tag.history.isNotEmpty() && tag.history.first().systemClockTimestamp < removeBefore) {
      tag.history.removeFirst()
    }
    // tag.info changes only when DATA_CHANGED is sent, so the comparison is made against the data
    // last reported.
    val dataChanged = tagInfo.differsFrom(tag.info, config)
    val lastLoc = tag.lastSeenPosition ?: return
    // The counter is post-incremented, so with minimumSeen = 3 the first event goes out on the
    // fourth sighting.
    val count = tag.foundCounter++
    if (count >= config.minimumSeen) {
      if (!tag.sentFound) {
        notifyEvent(tag, lastLoc, TagEventType.FOUND_NEW_TAG, config)
        tag.sentFound = true
      } else {
        // Skipping an event in the same second-of-year as the last one limits DATA_CHANGED to at
        // most one per second.
        if (dataChanged && tag.lastSentSecondsOfYear != TimeUtils.secondsOfYear(lastLoc.timestamp)) {
          tag.info = tagInfo
          notifyEvent(tag, lastLoc, TagEventType.DATA_CHANGED, config)
        }
      }
    }
  }

  override fun onLocation(location: Location) {
    lastLocation = location
    val now = SystemClock.elapsedRealtime()
    // The step is capped at 2 s, so a long gap between fixes cannot use up a tag's timer all at
    // once.
    val delta = min(now - lastLocationTime, 2_000L)
    lastLocationTime = now
    val config = app.serviceLocator.settings.head().getConfig().ble
    // location.speed is in m/s and the setting is in km/h, so a setting of 36 means faster than 10
    // m/s.
    if (location.speed > config.drivingRequiredSpeed / 3.6) {
      for (tag in tags.values) {
        tag.lastSeen -= delta
        if (tag.lastSeen <= 0 && tag.sentFound) {
          tag.lastSeen = config.resendTagWhileDrivingTimeout.toLong() * 1000
          val loc = tag.lastSeenPosition
          if (loc != null)
            notifyEvent(tag, loc, TagEventType.UPDATE_LOCATION, config)
        }
      }
    }
  }

  override fun start() {
    ready = true
  }

  override fun stop() {
    ready = false
  }

  override fun removeExpired() {
    val config = app.serviceLocator.settings.head().getConfig().ble
    val expiry = SystemClock.elapsedRealtime() - config.lostTagTimeout.toLong() * 1000
    // Iterating over a copy of the keys allows removal from the map inside the loop.
    for (address in tags.keys.toMutableSet()) {
      val tag = tags[address] ?: continue
      // Tags with no recorded position are never expired here.
      val lastPosition = tag.lastSeenPosition ?: continue
      if (lastPosition.systemClockTimestamp < expiry) {
        reportLost(tag)
        tags.remove(address)
      }
    }
  }

  /**
   * Looks up the upper-case form of the address.
   */
  override fun getTag(address: String): BleTag? = tags[address.uppercase(Locale.US)]

  override fun clearTags() {
    tags.clear()
  }

  /**
   * Readiness needs BLE enabled, a fix within positionValidTimeout and start() having been called
   * after any stop().
   */
  override val isReady: Boolean
    get() {
      val config = app.serviceLocator.settings.head().getConfig().ble
      if (!config.enabled) return false
      lastLocation ?: return false
      if (SystemClock.elapsedRealtime() - lastLocationTime > config.positionValidTimeout * 1000) return false
      return ready
    }
}
