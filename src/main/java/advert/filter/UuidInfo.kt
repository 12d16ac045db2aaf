package advert.filter

import advert.parse.hasAllowedUuid
import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser

/**
 * Filters based on Service UUIDs found in the Advertisement Data,
 * and whether a device uses any service UUID that we are looking for.
 */
internal class UuidInfo : TagInfo() {

    override val type get() = "UuidInfo"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        // True only when the other info is not a UuidInfo.
        return info !is UuidInfo
    }

    override fun toString(): String {
        return "UuidInfo()"
    }

    companion object : TagParser() {
        override fun parse(
            address: String,
            data: Map<Int, List<ByteArray>>,
            config: BleConfig
        ): TagInfo? {
            // UUIDs are read as signed 16 bit values, so allowed entries must lie in -32768..32767
            // to ever match.
            if (data.hasAllowedUuid(AllowedUuids.uuids)) {
                // The device contains a 16 bit service UUID that we are looking for
                return UuidInfo()
            }
            return null
        }
    }
}
