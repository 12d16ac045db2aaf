/*
 * Converts TransportMode to and from a JSON string through Gson, writing modeName and reading back
 * through TransportMode.fromName.
 */
package app.serialization

import app.model2.TransportMode
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class TransportModeAdapter : JsonSerializer<TransportMode>, JsonDeserializer<TransportMode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TransportMode {
        // A null element falls back to UDP instead of failing.
        if (json == null) return TransportMode.UDP
        // asString throws for JSON objects, so only string-like values reach fromName.
        return TransportMode.fromName(json.asString)
    }

    override fun serialize(src: TransportMode?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(src?.modeName)
    }
}
