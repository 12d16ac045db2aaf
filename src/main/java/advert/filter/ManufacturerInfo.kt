package advert.filter

import advert.parse.getManufacturerData
import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser

/**
 * Filters based on the data in the Advertisement Data,
 * and whether a device uses any manufacturer specific type id that we are looking for.
 */
internal class ManufacturerInfo : TagInfo() {

    override val type get() = "ManufacturerInfo"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        // True only when the other info is not a ManufacturerInfo, so two ManufacturerInfo never
        // differ from each other.
        return info !is ManufacturerInfo
    }

    override fun toString(): String {
        return "ManufacturerInfo()"
    }

    companion object : TagParser() {
        override fun parse(
            address: String,
            data: Map<Int, List<ByteArray>>,
            config: BleConfig
        ): TagInfo? {
            var foundId = false

            // Stops at the first id with data present; the order of ids does not change the
            // result.
            for (manufacturerId in AllowedManufacturerIds.ids) {
                if (data.getManufacturerData(manufacturerId) != null) {
                    foundId = true
                    break
                }
            }

            if (foundId == false) {
                return null
            }

            // Carries no fields, so every instance is interchangeable.
            return ManufacturerInfo()
        }
    }
}
