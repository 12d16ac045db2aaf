/*
 * Base for parsed tag data; getPayloads returns null unless a subclass overrides it.
 */
package app.tracking

import app.config2.BleConfig

abstract class TagInfo {
    abstract val type: String

    abstract fun differsFrom(other: TagInfo, config: BleConfig): Boolean

    open fun getPayloads(config: BleConfig): List<TagPayload>? {
        return null
    }
}
