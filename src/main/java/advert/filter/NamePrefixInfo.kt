package advert.filter

import advert.parse.getDeviceName
import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser

/**
 * Filters based on the prefixes of device names in the advertisement section of BLE packets.
 *
 * @property name The name of the Bluetooth device
 */
internal data class NamePrefixInfo(
    val name: String
) : TagInfo() {

    override val type get() = "NamePrefixInfo"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        // True only when the other info is not a NamePrefixInfo.
        return info !is NamePrefixInfo
    }

    companion object : TagParser() {
        override fun parse(
            address: String,
            data: Map<Int, List<ByteArray>>,
            config: BleConfig
        ): TagInfo? {
            // A packet without a type 9 name entry never matches.
            val deviceName = data.getDeviceName() ?: return null
            // The first matching prefix wins; the whole name is stored either way.
            for (prefix in NamePrefixes.prefixes) {
                if (deviceName.startsWith(prefix)) {
                    return NamePrefixInfo(deviceName)
                }
            }
            return null
        }
    }
}
