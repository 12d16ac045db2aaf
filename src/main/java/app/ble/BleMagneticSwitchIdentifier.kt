/*
 * Wraps a magnet-present flag as a tag payload under id 8.
 */
package app.ble

import app.tracking.TagPayload
import app.util.toBit
import app.util.toBitString
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class BleMagneticSwitchIdentifier(private val magnetPresent: Boolean): TagPayload {

    override fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.add("type", JsonPrimitive("BleMagneticSwitchIdentifier"))
        obj.add("magnetPresent", JsonPrimitive(this.magnetPresent))
        return obj
    }

    override fun getAddress(): String {
        // The boolean goes through toBit and then toBitString with width 2, while the JSON keeps
        // the plain boolean.
        return magnetPresent.toBit().toBitString(2)
    }

    override fun getId(): Int {
        return 8
    }

}
