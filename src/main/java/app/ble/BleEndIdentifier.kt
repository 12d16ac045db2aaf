/*
 * A tag payload under id 31 whose JSON holds only its type and whose address is empty.
 */
package app.ble

import app.tracking.TagPayload
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class BleEndIdentifier: TagPayload {

    override fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.add("type", JsonPrimitive("BleEndIdentifier"))
        return obj
    }

    override fun getAddress(): String {
        return ""
    }

    override fun getId(): Int {
        return 31
    }

}
