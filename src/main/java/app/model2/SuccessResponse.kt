/*
 * Gson maps the JSON "success" field onto this mutable flag.
 */
package app.model2

import com.google.gson.annotations.SerializedName

data class SuccessResponse(
    @SerializedName("success") var success: Boolean
)
