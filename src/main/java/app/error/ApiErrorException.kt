/*
 * Failed API call carrying the HTTP status, the response text and an optional ApiError.
 */
package app.error

import api.ApiError

data class ApiErrorException(
        val statusCode: Int,
        val response: String,
        val apiError: ApiError?
) : RuntimeException("[statusCode = $statusCode, response = \"$response\"]")
