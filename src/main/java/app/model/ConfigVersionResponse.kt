/*
 * Gson-mapped response body carrying a single integer read from "version".
 */
package app.model

import com.google.gson.annotations.SerializedName

data class ConfigVersionResponse(@SerializedName("version") val version: Int)
