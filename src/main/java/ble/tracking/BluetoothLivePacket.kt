/*
 * Builds one tagged-location report from a tag sighting and packs it into a bit-level binary frame
 * for sending. The primary constructor takes every field, and the secondary one fills the device
 * id from the current authentication settings. encode assembles a bit string from a fixed header,
 * scaled coordinates, signal and status fields and the list of identifiers. It then turns that
 * string into bytes and appends a 14-bit checksum and a CRLF terminator.
 */
package ble.tracking

import app.config.MobileApp
import app.tracking.TagPayload
import app.util.TimeUtils
import app.util.toBitBytes
import app.util.toBitString
import advert.parse.toUnsignedInt
import java.nio.charset.StandardCharsets
import kotlin.math.abs

@Suppress("UsePropertyAccessSyntax")
data class BluetoothLivePacket(
  val macAddress: ByteArray,
  val timestamp: Long,
  val deviceId: Int,
  val latitude: Double,
  val longitude: Double,
  val status: Int,
  val rssi: Int,
  val identifiers: List<TagPayload>
) {
  /**
   * The device id comes from the current authentication settings and falls back to 0 when any link
   * is missing, and encode then returns null.
   */
  constructor(macAddress: ByteArray, timestamp: Long, latitude: Double, longitude: Double, status: Int, rssi: Int, identifiers: List<TagPayload>)
    : this(
      macAddress,
      timestamp,
      MobileApp.currentServiceLocator()?.settings?.head()?.getAuthentication()?.getDeviceId() ?: 0,
      latitude,
      longitude,
      status,
      rssi,
      identifiers
    ) {
  }

  /**
   * Returns null unless the MAC is exactly 6 bytes, a device id is set and at least one identifier
   * is present.
   */
  fun encode(): ByteArray? {
    if (macAddress.size != 6)
      return null
    if (deviceId == 0)
      return null
    if (identifiers.isEmpty())
      return null
    val secondsOfYear = TimeUtils.secondsOfYear(timestamp)
    // A 5-bit constant 2 leads the frame, followed by the MAC with its byte order reversed, 48
    // bits in all.
    var bits = 2.toBitString(5, false)
    for (b in macAddress.reversed()) {
      bits += b.toUnsignedInt().toBitString(8, false)
    }
    // 25 bits hold the whole year, because at most 366 × 86,400 = 31,622,400 seconds is below 2^25
    // − 1 = 33,554,431.
    bits += secondsOfYear.toInt().toBitString(25, false)
    bits += deviceId.toBitString(24, false)
    // Zero latitude sets this flag, but zero longitude sets its flag the other way, to "1".
    val latIsNegative = if (latitude <= 0) "1" else "0"
    val lngIsPositive = if (longitude >= 0) "1" else "0"
    // Coordinates are scaled by 600,000. For example, latitude 52.5 gives 31,500,000, which fits
    // in 26 bits, and longitude 180 gives 108,000,000, which fits in 27 bits.
    bits += (abs(latitude) * 600_000).toInt().toBitString(26, false)
    bits += latIsNegative
    bits += (abs(longitude) * 600_000).toInt().toBitString(27, false)
    bits += lngIsPositive
    // The byte conversion makes a negative RSSI unsigned, so -70 becomes 186.
    bits += rssi.toUByte().toInt().toBitString(8, false)
    bits += status.toBitString(3, false)
    var identifiersSection = ""
    for (identifier in identifiers) {
      identifiersSection += identifier.getId().toBitString(5, false)
      identifiersSection += identifier.getAddress()
    }
    // Pad to multiple of 7
    while (identifiersSection.length % 7 != 0) {
      identifiersSection += "0"
    }

    bits += identifiersSection
    val payload = bits.toBitBytes()
    // Clears the high bit of the first byte before the checksum is taken.
    payload[0] = (payload[0].toInt() and 0b1111111).toByte()
    // The checksum is the sum of all payload bytes read as unsigned values.
    val sum = payload.fold(0) { a, b -> a + b.toUnsignedInt() }
    val checksum = sum.toBitString(14, true).toBitBytes()
    return payload + checksum + "\r\n".toByteArray(StandardCharsets.UTF_8)
  }
}
