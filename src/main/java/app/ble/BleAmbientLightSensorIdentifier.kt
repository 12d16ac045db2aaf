/*
 * Wraps a light reading in lux as a tag payload under id 5: the JSON keeps the raw value, and the
 * address passes it to toBitString with width 16.
 */
package app.ble

import app.tracking.TagPayload
import app.util.toBitString
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class BleAmbientLightSensorIdentifier(private val lightValueLux: Int): TagPayload {

    override fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.add("type", JsonPrimitive("BleAmbientLightSensorIdentifier"))
        obj.add("lightValueLux", JsonPrimitive(this.lightValueLux))
        return obj
    }

    override fun getAddress(): String {
        return lightValueLux.toBitString(16)
    }

    override fun getId(): Int {
        return 5
    }

}
