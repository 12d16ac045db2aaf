/*
 * Recognises tags by device address alone. parse returns a marker info when the address starts
 * with any entry of addressPrefixes, and null otherwise. The info carries no data, so two such
 * infos never count as differing.
 */
package advert.filter

import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser

class AddressPrefixInfo : TagInfo() {

    override val type: String get() = "AddressPrefixInfo"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        // Any info of another kind counts as a change
        return info !is AddressPrefixInfo
    }

    override fun toString(): String {
        return "AddressPrefixInfo()"
    }

    companion object : TagParser() {
        override fun parse(address: String, data: Map<Int, List<ByteArray>>, config: BleConfig): TagInfo? {
            for (prefix in addressPrefixes) {
                if (address.startsWith(prefix)) {
                    return AddressPrefixInfo()
                }
            }
            return null
        }
    }
}
