/*
 * Connects Kovenant deferreds to blocking reads and to Retrofit responses.
 */
package app.util

import nl.komponents.kovenant.Deferred
import retrofit2.Response

fun <V : Any> Deferred<V, Exception>.awaitValue(): V = promise.get()

fun <V> Deferred<V, Exception>.resolveOrReject(response: Response<V>) {
    // A null body rejects, even for a successful status.
    response.body()?.let { resolve(it) } ?: reject(response.toException())
}
