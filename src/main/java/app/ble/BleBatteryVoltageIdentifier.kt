/*
 * Wraps a battery voltage as a tag payload under id 2, and the JSON holds the float unchanged.
 */
package app.ble

import app.tracking.TagPayload
import app.util.toBitString
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class BleBatteryVoltageIdentifier(private val voltage: Float): TagPayload {

    override fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.add("type", JsonPrimitive("BleBatteryVoltageIdentifier"))
        obj.add("voltage", JsonPrimitive(this.voltage))
        return obj
    }

    override fun getAddress(): String {
        // The voltage is turned into tenths and truncated, so 3.67 gives 36, which then goes to
        // toBitString with width 8.
        return (voltage * 10).toInt().toBitString(8)
    }

    override fun getId(): Int {
        return 2
    }

}
