/*
 * Fetches server time by running the blocking Retrofit call in a Kovenant task and returning a
 * deferred for its outcome.
 */
package app.time

import api.ServiceProvider
import app.util.bindResponse
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task

class TimeFetcher(private val repository: ServiceProvider) : TimeSource {
    override fun fetchTimestamp(): Deferred<TimeResponse, Exception> {
        val deferred = deferred<TimeResponse, Exception>()
        val call = task {
            repository.getTimeApi().getCurrentTimeStamp().execute()
        }

        call.bindResponse(deferred)

        // Returned at once, while the task may still be running.
        return deferred
    }
}
