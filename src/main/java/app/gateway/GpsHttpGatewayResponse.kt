/*
 * Gson-mapped gateway reply that holds only its success flag.
 */
package app.gateway

import com.google.gson.annotations.SerializedName

data class GpsHttpGatewayResponse(
        @SerializedName("success")
        val success: Boolean
)
