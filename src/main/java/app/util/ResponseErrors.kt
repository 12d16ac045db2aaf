/*
 * Turns a Retrofit response that has no body into an exception: the error body is read as text,
 * parsed into ApiError where possible and wrapped with the HTTP code, otherwise EmptyBodyException
 * is used; toException returns it, bodyOrThrow throws it.
 */
package app.util

import api.ApiError
import app.error.ApiErrorException
import app.error.EmptyBodyException
import retrofit2.Response

fun <T> Response<T>.toException(): Exception {
    if (this.body() == null) {
        this.errorBody()?.let { body ->
            val jsonMessage = body.string()
            // Null when parsing fails; the raw text is still kept in the exception.
            val error = jsonMessage.fromJson(ApiError::class.java)
            return ApiErrorException(this.code(), jsonMessage, error)
        } ?: return EmptyBodyException()
    }
    // A response that does have a body also yields EmptyBodyException here.
    return EmptyBodyException()
}

fun <T> Response<T>.bodyOrThrow(): T {
    if (this.body() == null) {
        this.errorBody()?.let { body ->
            val jsonMessage = body.string()
            val error = jsonMessage.fromJson(ApiError::class.java)
            throw ApiErrorException(this.code(), jsonMessage, error)
        } ?: throw EmptyBodyException()
    } else {
        return this.body()!!
    }
}
