package app.ble

import app.tracking.TagPayload
import app.util.toBitString
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class BleTemperatureIdentifier(private val temperature: Float): TagPayload {

    override fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.add("type", JsonPrimitive("BleTemperatureIdentifier"))
        obj.add("temperature", JsonPrimitive(this.temperature))
        return obj
    }

    override fun getAddress(): String {
        // The temperature is sent in hundredths of a degree in 16 bits: 21.5 gives 2150. A
        // negative value is sent as its 16-bit two's complement: -1.5 gives 65386.
        return (temperature * 100).toInt().toBitString(16, true)
    }

    override fun getId(): Int {
        return 0
    }

}
