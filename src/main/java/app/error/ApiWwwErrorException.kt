/*
 * Error with an optional reason and response; a null value prints as null in the message.
 */
package app.error

data class ApiWwwErrorException(
        val reason: String?,
        val response: String?
) : RuntimeException("[reason = $reason, response = \"$response\"]")
