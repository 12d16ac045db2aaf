/*
 * Retrofit endpoint that posts an encoded position payload to the gateway as a form field.
 */
package app.gateway

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

interface GpsGatewayApi {
    /**
     * The payload goes in the form body, while nometa goes in the query string and defaults to 1
     * for Kotlin callers.
     */
    @POST("mobile/gateway/gps")
    @FormUrlEncoded
    fun sendPositionsToGateway(@Field("payload") data: String, @Query("nometa") noMeta : Int = 1) : Call<GpsHttpGatewayResponse>
}
