/*
 * Declares a Retrofit service for the app's mobile endpoints: device and extender registration,
 * push-service setup, diagnostics, configuration and DOI messaging. Retrofit generates the
 * implementation, and each method returns a Call that the caller must execute or enqueue before
 * anything is sent. Authenticated endpoints take the Authorization header value as an explicit
 * argument. Most methods append nometa=1 to the query by default.
 */
package app.api

import app.model.ConfigResponse
import app.model.ConfigVersionResponse
import app.model.GetExtenderRequirementsResponse
import app.model.TokenResponse
import app.model2.SuccessResponse
import com.google.gson.JsonArray
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface DeviceApi {

    /**
     * Retrofit leaves null form fields out of the body, so any nullable device or messaging field
     * can be omitted. The JsonArray result is not mapped to a model, so the caller has to parse
     * it.
     */
    @FormUrlEncoded
    @POST("mobile/register")
    fun register(
        @Field("user") user: Int,
        @Field("password") pwd: String,
        @Field("device_type") deviceType: String,
        @Field("device_name") deviceName: String?,
        @Field("device_uid") deviceUid: String?,
        @Field("messaging_service") messagingService: String?,
        @Field("messaging_token") messagingToken: String?,
        @Query("nometa") noMeta: Int = 1
    ): Call<JsonArray>

    /**
     * This works like register but sends a token instead of the user and password, and it has no
     * device_name field.
     */
    @FormUrlEncoded
    @POST("mobile/register/token")
    fun registerToken(
        @Field("token") token: String,
        @Field("device_type") deviceType: String,
        @Field("device_uid") deviceUid: String?,
        @Field("messaging_service") messagingService: String?,
        @Field("messaging_token") messagingToken: String?,
        @Query("nometa") noMeta: Int = 1
    ): Call<JsonArray>

    /**
     * This sends no Authorization header and no nometa parameter.
     */
    @GET("mobile/extender/requirements")
    fun getRequirements(
        @Query("device") device: Int
    ): Call<GetExtenderRequirementsResponse>

    /**
     * The form keys here are camelCase, unlike the snake_case keys in register. A null pin or
     * other nullable field is left out of the body.
     */
    @FormUrlEncoded
    @POST("mobile/extender")
    fun registerExtender(
        @Field("device") device: Int,
        @Field("devicePin") pin: Int?,
        @Field("deviceName") deviceName: String,
        @Field("deviceType") deviceType: String,
        @Field("deviceUID") deviceUid: String?,
        @Field("messagingService") messagingService: String?,
        @Field("messagingToken") messagingToken: String?,
        @Field("productType") productType: String?,
        @Field("imei") imei: String?,
        @Field("ccid") ccid: String?
    ): Call<TokenResponse>

    @FormUrlEncoded
    @PUT("mobile/push/set")
    fun setPushService(
        @Header("Authorization") auth: String,
        @Field("messaging_service") service: String,
        @Field("messaging_token") pushToken: String,
        @Query("nometa") noMeta: Int = 1
    ): Call<SuccessResponse>

    /**
     * Each map entry becomes its own form field next to date. Retrofit rejects a null map, key or
     * value.
     */
    @FormUrlEncoded
    @POST("mobile/diagnostics/set")
    fun sendDiagnostic(
        @Header("Authorization") auth: String,
        @Field("date") date: String,
        @FieldMap values: Map<String, String>,
        @Query("nometa") noMeta: Int = 1
    ): Call<SuccessResponse>

    @GET("mobile/config/get")
    fun getConfig(
        @Header("Authorization") auth: String,
        @Query("nometa") noMeta: Int = 1
    ): Call<ConfigResponse>

    /**
     * nometa has a default but comes before the required appVersion and appBuild. Callers must
     * therefore pass it positionally or name the later arguments.
     */
    @GET("mobile/config/version")
    fun getConfigVersion(
        @Header("Authorization") auth: String,
        @Query("nometa") noMeta: Int = 1,
        @Query("appVersion") appVersion: String,
        @Query("appBuild") appBuild: Int
    ): Call<ConfigVersionResponse>

    /**
     * Sends a DOI message for the given service.
     */
    @FormUrlEncoded
    @POST("mobile/doi/send")
    fun sendDoiMessage(
        @Header("Authorization") authorization: String,
        @Field("service") service: String,
        @Field("data") data: String,
        @Field("date") date: String,
        @Query("nometa") nometa: Int = 1
    ): Call<SuccessResponse>

    /**
     * Polls for new DOI messages, confirming the ones given in [confirmIds].
     */
    @GET("mobile/doi/poll")
    fun pollDoiMessages(
        @Header("Authorization") authorization: String,
        @Query("confirm_ids") confirmIds: String,
        @Query("nometa") nometa: Int = 1
    ): Call<JsonArray>

}
