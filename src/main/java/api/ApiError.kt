/*
 * Holds an error body parsed by Gson from its message, status and description JSON fields.
 */
package api

import com.google.gson.annotations.SerializedName

data class ApiError (
    @field:SerializedName("message") val message: String?,
	@field:SerializedName("status") private val status: Int?,
	@field:SerializedName("description") val description: String?
)
