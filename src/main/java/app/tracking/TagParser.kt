/*
 * Subclasses turn an address and keyed byte lists into TagInfo, or null.
 */
package app.tracking

import app.config2.BleConfig

abstract class TagParser {
    abstract fun parse(address: String, data: Map<Int, List<ByteArray>>, config: BleConfig): TagInfo?
}
