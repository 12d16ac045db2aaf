/*
 * Wraps a battery status number as a tag payload under id 1, keeping the number unchanged in the
 * JSON.
 */
package app.ble

import app.tracking.TagPayload
import app.util.toBitString
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class BleBatteryStatusIdentifier(private val status: Int): TagPayload {

    override fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.add("type", JsonPrimitive("BleBatteryStatusIdentifier"))
        obj.add("status", JsonPrimitive(this.status))
        return obj
    }

    override fun getAddress(): String {
        // The status is passed to toBitString with width 3.
        return status.toBitString(3)
    }

    override fun getId(): Int {
        return 1
    }
}
