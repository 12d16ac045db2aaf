package app.tracking

import com.google.gson.JsonObject

/**
 * This is one identifier payload of a tag. BleTag.toJson adds each toJson result to its
 * "identifier" array.
 */
interface TagPayload {
    val id: Int
    val address: String
    fun toJson(): JsonObject
}
