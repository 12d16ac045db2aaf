/*
 * Pulls DOI messages from the server in rounds and passes each one to app.flutter's queue. Each
 * request sends the ids stored for confirmation, then replaces them with the ids just received, so
 * each round confirms the previous batch. The fetching flag drops overlapping calls and is cleared
 * before recursing, so the next round can start.
 */
package doi

import app.config.MobileApp
import app.di.AppComponent
import app.model.DoiMessage
import app.util.logDebug
import app.util.logError
import app.util.logLazy
import nl.komponents.kovenant.then

class DoiMessageFetcher(
    private val app: MobileApp,
    val serviceLocator: AppComponent
): DoiMessageChecker {
    private var fetching = false

    private fun enqueueMessages(messages: Array<DoiMessage>) {
        messages.forEach {
            app.flutter.queueDoiMessage(it)
        }
    }

    private fun fetchFromServer(success: (() -> Unit)?, fail: (() -> Unit)?) {
        // A call made while a fetch is running returns without invoking either callback.
        if(fetching) {
            return
        }
        fetching = true

        val messageToConfirm = serviceLocator.settings.head().getData().getDoiMessagesToConfirm()

        serviceLocator.remoteApi.confirmMessages(messageToConfirm).promise.then { messages ->
            fetching = false

            serviceLocator.settings.head().getData().setDoiMessagesToConfirm(messages.map { it.messageId }.toTypedArray())

            logDebug("Received ${messages.size} doi messages")
            messages.forEach { msg ->
                logLazy {
                    msg
                }
            }

            // keep fetching until the server has no more messages
            if(messages.isNotEmpty()) {
                enqueueMessages(messages)
                fetchFromServer(success, fail)
            } else {
                // This is reached only after a round returns no messages.
                success?.invoke()
            }
        }.fail { ex ->
            logError("Failed to load new Doi messages", ex)
            fetching = false
            fail?.invoke()
        }
    }

    override fun check(success: (() -> Unit)?, fail: (() -> Unit)?) {
        logDebug("Check for new Doi Messages")
        fetchFromServer(success, fail)
    }
}
