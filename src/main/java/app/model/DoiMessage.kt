/*
 * Gson-mapped message envelope that pairs a message id, a service id and a timestamp with a "data"
 * payload kept as a raw JsonElement.
 */
package app.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class DoiMessage(
        @SerializedName("messageId")
        val messageId: Long,
        @SerializedName("serviceId")
        val serviceId: Int,
        @SerializedName("data")
        val data: JsonElement,
        @SerializedName("timestamp")
        val timestamp: Long)
