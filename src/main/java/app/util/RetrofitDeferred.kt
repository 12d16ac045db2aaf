/*
 * Runs a Retrofit call synchronously inside a Kovenant task and settles a deferred from the
 * outcome: a thrown exception rejects it, and a received response is passed to resolveOrReject.
 */
package app.util

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import retrofit2.Call
import retrofit2.Response

fun <T> Any.executeDeferred(action: () -> Call<T>): Deferred<T, Exception> {
    val deferred = deferred<T, Exception>()
    task { action().execute() }.bindResponse(deferred)
    return deferred
}

fun <V> Promise<Response<V>, Exception>.bindResponse(
    deferred: Deferred<V, Exception>? = null
): Deferred<V, Exception> {
    // Without a caller-supplied deferred a new one is created and returned.
    val d = deferred ?: deferred<V, Exception>()
    this.success { d.resolveOrReject(it) }.fail { d.reject(it) }
    return d
}
