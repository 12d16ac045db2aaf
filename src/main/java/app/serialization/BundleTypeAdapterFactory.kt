/*
 * Connects a Bundle adapter to Gson. The factory answers only for Bundle and its subclasses. The
 * adapter reads JSON tokens straight into typed Bundle puts and writes Bundle entries back as one
 * JSON object. Reading recurses for nested objects and hands numbers and arrays to helpers that
 * pick the stored type.
 */
package app.serialization

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Lets Gson turn a JSON object into a Bundle and a Bundle into a JSON object (the arguments and
 * replies of the tab-admin service calls). Read: strings, booleans, whole numbers (Int, or Long
 * when too large), other numbers (Double), null, nested objects (Bundle) and arrays of strings or
 * of whole numbers (ArrayList). Write: each value as Gson writes its class.
 */
class BundleTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Returning null makes Gson keep looking through its other factories for any non-Bundle
        // type.
        if (!Bundle::class.java.isAssignableFrom(type.rawType)) return null
        @Suppress("UNCHECKED_CAST")
        return BundleTypeAdapter(gson) as TypeAdapter<T>
    }

    private class BundleTypeAdapter(private val gson: Gson) : TypeAdapter<Bundle>() {
        override fun write(out: JsonWriter, bundle: Bundle?) {
            if (bundle == null) {
                out.nullValue()
                return
            }
            out.beginObject()
            for (key in bundle.keySet()) {
                out.name(key)
                @Suppress("DEPRECATION")
                val value = bundle.get(key)
                // Each value is written with its runtime class. An Int becomes a JSON number, and
                // a nested Bundle passes through this same adapter again.
                if (value == null) out.nullValue() else gson.toJson(value, value.javaClass, out)
            }
            out.endObject()
        }

        override fun read(reader: JsonReader): Bundle? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            val bundle = Bundle()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                when (reader.peek()) {
                    JsonToken.STRING -> bundle.putString(key, reader.nextString())
                    JsonToken.BOOLEAN -> bundle.putBoolean(key, reader.nextBoolean())
                    JsonToken.NUMBER -> putNumber(bundle, key, reader.nextString())
                    JsonToken.NULL -> {
                        reader.nextNull()
                        // JSON null is stored as a null String, so the key still exists in the
                        // Bundle.
                        bundle.putString(key, null)
                    }
                    // The recursive call consumes the whole nested object, including its closing
                    // brace, before the loop continues.
                    JsonToken.BEGIN_OBJECT -> bundle.putBundle(key, read(reader))
                    JsonToken.BEGIN_ARRAY -> putArray(bundle, key, reader)
                    else -> throw JsonParseException("Unexpected ${reader.peek()} for $key")
                }
            }
            reader.endObject()
            return bundle
        }

        private fun putNumber(bundle: Bundle, key: String, text: String) {
            // The token is read as text, so its exact form decides the type. For example, "7"
            // becomes Int 7, "3000000000" exceeds Int and becomes Long, and "7.0" or "1e3" fails
            // toLongOrNull and becomes Double.
            val whole = text.toLongOrNull()
            when {
                whole == null -> bundle.putDouble(key, text.toDouble())
                whole in Int.MIN_VALUE..Int.MAX_VALUE -> bundle.putInt(key, whole.toInt())
                else -> bundle.putLong(key, whole)
            }
        }

        private fun putArray(bundle: Bundle, key: String, reader: JsonReader) {
            val strings = ArrayList<String>()
            val numbers = ArrayList<Int>()
            reader.beginArray()
            while (reader.hasNext()) {
                when (reader.peek()) {
                    JsonToken.STRING -> strings.add(reader.nextString())
                    // nextInt throws on fractions or values outside Int. Unlike single numbers,
                    // array numbers are therefore always Ints.
                    JsonToken.NUMBER -> numbers.add(reader.nextInt())
                    else -> throw JsonParseException("Unexpected ${reader.peek()} in array $key")
                }
            }
            reader.endArray()
            if (strings.isNotEmpty() && numbers.isNotEmpty()) throw JsonParseException("Mixed array $key")
            // An empty array fills neither list and is stored as an empty string list.
            if (numbers.isNotEmpty()) bundle.putIntegerArrayList(key, numbers) else bundle.putStringArrayList(key, strings)
        }
    }
}
