/*
 * Tracks the changing state of one tag, known by a fixed identifier, and turns its latest info
 * into a JSON object using a BleConfig. equals and hashCode use only the identifier, so the tag
 * can stay in a hash set or serve as a map key while its other fields change.
 */
package app.tracking

import app.ble.BleEndIdentifier
import app.config2.BleConfig
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class BleTag(val identifier: String) {
    /**
     * Both lateinit fields must be assigned first: toJson reads lastInfo and toString reads info,
     * and either throws UninitializedPropertyAccessException otherwise.
     */
    lateinit var info: TagInfo
    lateinit var lastInfo: TagInfo
    var lastSeenPosition: BleLocationHistoryEntry? = null
    var lastSent: Long = 0
    val history: MutableList<BleLocationHistoryEntry> = mutableListOf()
    var foundCounter: Long = 0
    var sentFound: Boolean = false
    var lastSeen: Long = 0
    var name: String? = null
    var timestamp: Long = 0
    var lastSentSecondsOfYear: Long = -1
    var rssi: Int = -128

    fun toJson(config: BleConfig): JsonObject {
        val json = JsonObject()
        json.add("address", JsonPrimitive(identifier))
        json.add("type", JsonPrimitive(lastInfo.type))
        // A null name is written as an explicit JSON null, so the key is always present.
        json.add("name", name.let { if (it == null) JsonNull.INSTANCE else JsonPrimitive(it) })
        json.add("rssi", JsonPrimitive(rssi))
        json.add("timestamp", JsonPrimitive(timestamp))
        val identifiers = JsonArray()
        // End identifiers are not part of the exported identifier list
        lastInfo.getPayloads(config)?.forEach {
            if (it !is BleEndIdentifier) {
                identifiers.add(it.toJson())
            }
        }
        json.add("identifier", identifiers)
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleTag) return false
        if (identifier != other.identifier) return false
        return true
    }

    override fun hashCode(): Int {
        return identifier.hashCode()
    }

    override fun toString(): String {
        return "BleTag(identifier='$identifier', info=$info, lastSeenPosition=$lastSeenPosition, lastSent=$lastSent, history=${history.size} entries, foundCounter=$foundCounter, sentFound=$sentFound, lastSentSecondsOfYear=$lastSentSecondsOfYear)"
    }
}
