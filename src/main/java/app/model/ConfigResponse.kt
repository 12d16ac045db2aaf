/*
 * Gson-mapped response body whose "config" JSON object becomes a string-keyed map.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class ConfigResponse(@SerializedName("config") val config: Map<String, Any>)
