/*
 * Declares the Retrofit GET call that lists an account's devices, sending the user and password
 * plus fixed module, action, nozlib and format query values.
 */
package accounts

import app.device.DeviceItem
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface DevicesApi {
	@GET("/")
	fun getDevicesOfAccount(@Query("user") user: Int, @Query("pwd") password: String,
						   @Query("module") module: String = "devices", @Query("action") action: String = "list",
						   @Query("nozlib") nozlib: Int = 1, @Query("format") format: String = "json"
	): Call<List<DeviceItem>>
}
