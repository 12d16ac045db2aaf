/*
 * Converts LogMode to and from a plain JSON string, so the mode is stored by its name instead of
 * by its fields. FilePersistentQueue registers it for the stored settings.
 */
package app.serialization

import app.model2.LogMode
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class LogModeAdapter : JsonSerializer<LogMode>, JsonDeserializer<LogMode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LogMode {
        // A null element falls back to NORMAL; any other element's string is mapped by
        // LogMode.fromName.
        if (json == null) return LogMode.NORMAL
        // An object or array element makes asString throw, which fails the whole parse.
        return LogMode.fromName(json.asString)
    }

    override fun serialize(src: LogMode?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Writes modeName, the string that deserialize reads back.
        return JsonPrimitive(src?.getModeName())
    }
}
