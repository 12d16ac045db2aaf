/*
 * Marks tags whose address the configuration lists explicitly. The info holds no data, so only an
 * info of another kind counts as differing.
 */
package advert.filter

import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser

class CustomAddressInfo() : TagInfo() {

    override val type: String get() = "CustomAddressInfo"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        // Any info of another kind counts as a change
        return info !is CustomAddressInfo
    }

    override fun toString(): String {
        return "CustomAddressInfo()"
    }

    companion object : TagParser() {

        override fun parse(address: String, data: Map<Int, List<ByteArray>>, config: BleConfig): TagInfo? {
            // The address must equal a configured entry exactly as given, with no case or format
            // normalising done here.
            return if (config.customMacAddresses.contains(address)) {
                CustomAddressInfo()
            } else null
        }
    }
}
