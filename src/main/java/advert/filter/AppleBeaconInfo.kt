/*
 * Recognises a beacon by a fixed byte signature in its manufacturer data and yields a marker info
 * that holds no data. parse takes the 0x4c00 manufacturer entry from getManufacturerData with
 * removeId set and rejects payloads shorter than 18 bytes. It then compares fixed bytes, and any
 * mismatch or missing entry gives null.
 */
package advert.filter

import advert.parse.getManufacturerData
import advert.parse.toUnsignedInt
import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser

class AppleBeaconInfo() : TagInfo() {

    override val type: String get() = "AppleBeaconInfo"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        // Any info of another kind counts as a change
        return info !is AppleBeaconInfo
    }

    override fun toString(): String {
        return "AppleBeaconInfo()"
    }

    companion object : TagParser() {
        override fun parse(address: String, data: Map<Int, List<ByteArray>>, config: BleConfig): TagInfo? {
            val payload = data.getManufacturerData(0x4c00, removeId = true) ?: return null
            // The length check guards the indexed reads below, which go up to offset 17. Longer
            // payloads pass, and their trailing bytes are ignored.
            if (payload.size < 18) {
                return null
            }
            // Byte 1 is not compared and may hold any value, while offsets 0 and 2 to 17 must all
            // match.
            val isValid =
                payload[0].toUnsignedInt() == 0x02 &&
                payload[2].toUnsignedInt() == 0xff &&
                payload[3].toUnsignedInt() == 0xfe &&
                payload[4].toUnsignedInt() == 0x2d &&
                payload[5].toUnsignedInt() == 0x12 &&
                payload[6].toUnsignedInt() == 0x1e &&
                payload[7].toUnsignedInt() == 0x4b &&
                payload[8].toUnsignedInt() == 0x0f &&
                payload[9].toUnsignedInt() == 0xa4 &&
                payload[10].toUnsignedInt() == 0x99 &&
                payload[11].toUnsignedInt() == 0x4e &&
                payload[12].toUnsignedInt() == 0xce &&
                payload[13].toUnsignedInt() == 0xb5 &&
                payload[14].toUnsignedInt() == 0x31 &&
                payload[15].toUnsignedInt() == 0xf4 &&
                payload[16].toUnsignedInt() == 0x05 &&
                payload[17].toUnsignedInt() == 0x45
            return if (isValid) AppleBeaconInfo() else null
        }
    }
}
