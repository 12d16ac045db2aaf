/*
 * Contract for asynchronously supplying a TimeResponse as a Kovenant deferred.
 */
package app.time

import nl.komponents.kovenant.Deferred

interface TimeSource {
    fun fetchTimestamp() : Deferred<TimeResponse, Exception>
}
