package app.time

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface TimeApi {
    /**
     * Gets the current server time as a timestamp
     *
     * @param noMeta value of the `nometa` query parameter
     * @return [TimeResponse]
     */
    @GET("time")
    fun getCurrentTimeStamp(@Query("nometa") noMeta: Boolean = true): Call<TimeResponse>
}
