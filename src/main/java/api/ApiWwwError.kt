/*
 * Gson-mapped error body carrying a success flag and a reason text.
 */
package api

import com.google.gson.annotations.SerializedName

data class ApiWwwError(
    @field:SerializedName("success")
    val success: Boolean?,
    @field:SerializedName("reason")
    val reason: String?
) {
}
