package app.util

import android.bluetooth.le.ScanRecord

// Walks the advertising structures (length, type, payload) and returns the
// payload of the manufacturer-specific data structure (type 0xFF), if any.
fun ScanRecord.rawManufacturerData(): ByteArray? {
  val buffer = bytes.toMutableList()
  while (buffer.isNotEmpty()) {
    val len = buffer.removeFirst().toInt() and 0xFF
    // A zero length ends the data; a length past the remaining bytes stops parsing.
    if (len == 0 || len > buffer.size) {
      break
    }
    val type = buffer.removeFirst().toInt() and 0xFF
    // len includes the type byte: 03 FF 01 02 gives payload 01 02.
    val data = buffer.subList(0, len - 1)
    if (type == 0xFF) {
      return data.toByteArray()
    }
    // Clearing this view removes the payload from buffer.
    data.clear()
  }
  return null
}
