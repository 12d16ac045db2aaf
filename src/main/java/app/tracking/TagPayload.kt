/*
 * One identifier of a tag, with an id, an address and a JSON form.
 */
package app.tracking

import com.google.gson.JsonObject

interface TagPayload {
    fun getId(): Int
    fun getAddress(): String
    fun toJson(): JsonObject
}
