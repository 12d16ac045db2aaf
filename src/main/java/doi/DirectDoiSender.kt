/*
 * Sends a DOI message straight to the remote API and maps the result onto the callback. A failure
 * from an ApiErrorException counts as a server error and raises the attempt counter. Any other
 * failure reports false, false. After a failure, the backlog store gets the counter and the
 * server-error flag, unless the cap below has been reached.
 */
package doi

import app.di.AppComponent
import app.error.ApiErrorException
import app.util.logDebug
import app.util.logError

class DirectDoiSender(val serviceLocator: AppComponent): DoiSender {

    override fun send(service: String, data: String, timestamp: Long, counter: Int, callback: ((sent: Boolean, serverError: Boolean) -> Unit)?) {
        serviceLocator.remoteApi.sendData(service, data, timestamp).promise.success {
            logDebug("Sent DOI message $service (${data.length}b)")

            callback?.invoke(true, false)
        }.fail { ex ->
            logError("Error sending DOI message", ex)

            var callCounter = counter
            val isServerError = ex is ApiErrorException

            if (isServerError) {
                callCounter++

                logDebug("Failed to send DOI message $callCounter times")
                // Example: a counter of 9 plus a server error gives 10. The message is reported as
                // sent and is not passed to the backlog store.
                if(callCounter >= 10) {
                    logDebug("Failed to send DOI message to often with server error -> saying it worked ")
                    callback?.invoke(true, false)
                    return@fail
                } else {
                    callback?.invoke(false, true)
                }
            } else {
                callback?.invoke(false, false)
            }

            serviceLocator.backlogStore.onApiResult(service, data, timestamp, callCounter, isServerError)
        }
    }
}
