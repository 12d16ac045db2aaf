/*
 * Parses a JSON string with one shared Gson instance, logging the input and returning null on any
 * failure instead of throwing.
 */
package app.util

import com.google.gson.Gson

private val gson = Gson()

fun <T> String.fromJson(type: Class<T>): T? =
    try {
      gson.fromJson(this, type)
    } catch (t: Throwable) {
      logError("Error converting from json $this", t)
      null
    }
