/*
 * Error callback that logs the exception and then rejects the wrapped deferred with it.
 */
package app.util

import nl.komponents.kovenant.Deferred

class RejectOnError<V>(private val deferred: Deferred<V, Exception>) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        logError("ERROR", error)
        deferred.reject(error)
    }
}
