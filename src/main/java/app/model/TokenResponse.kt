/*
 * Gson-mapped response body carrying one string read from "token".
 */
package app.model

import com.google.gson.annotations.SerializedName

data class TokenResponse(@SerializedName("token") val token: String)
