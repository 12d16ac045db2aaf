/*
 * Gson-mapped server time body; the "ts" key fills timestamp.
 */
package app.time

import com.google.gson.annotations.SerializedName

data class TimeResponse(@SerializedName("ts") val timestamp: Long)
