/*
 * Converts an epoch-millisecond timestamp into an offset within its own UTC calendar year.
 */
package app.util

import java.util.Calendar
import java.util.TimeZone

object TimeUtils {
    /**
     * Whole seconds from 00:00:00 UTC on January 1 of the timestamp's year, e.g. 2 Jan 00:00:10
     * gives 86,410.
     */
    fun secondsOfYear(timestamp: Long): Long {
        val epoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        epoch.timeInMillis = timestamp
        epoch[Calendar.MILLISECOND] = 0
        epoch[Calendar.SECOND] = 0
        epoch[Calendar.MINUTE] = 0
        epoch[Calendar.HOUR_OF_DAY] = 0
        epoch[Calendar.DAY_OF_YEAR] = 1
        // Integer division drops leftover milliseconds. For example, 1 Feb 00:00:00.999 UTC gives
        // 31 × 86,400 = 2,678,400.
        return (timestamp - epoch.timeInMillis) / 1000
    }
}
