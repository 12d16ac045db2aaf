/*
 * Gson-mapped response carrying a single boolean read from the "pin" key.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class GetExtenderRequirementsResponse(
    @SerializedName("pin")
    val pin: Boolean
)
