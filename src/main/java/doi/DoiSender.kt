/*
 * Sends a DOI message and reports sent and server-error flags through the callback.
 */
package doi

interface DoiSender {
    fun send(service: String, data: String, timestamp: Long, counter: Int, callback: ((sent: Boolean, serverError: Boolean) -> Unit)?)
}
