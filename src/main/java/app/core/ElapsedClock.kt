/*
 * Both fields change together under the object's lock, so a reading never mixes an old anchor time
 * with a new elapsed mark.
 */
package app.core

import android.os.SystemClock

/**
 * Wall clock anchored to a trusted time (server time or a GPS fix) and carried forward with
 * elapsedRealtime, so changes of the phone's own clock do not move it.
 */
object ElapsedClock {
    private var fixedTime: Long? = null
    private var fixedAtElapsed: Long = 0

    /**
     * Anchors the clock at the given epoch milliseconds, taken as "now".
     */
    @Synchronized
    fun setFixedTime(time: Long) {
        fixedTime = time
        // Example: anchored at 1000000 with elapsed 5000, a read at elapsed 8000 gives 1003000.
        fixedAtElapsed = SystemClock.elapsedRealtime()
    }

    /**
     * The trusted current time, or null while no time has been anchored.
     */
    @Synchronized
    fun currentTimeOrNull(): Long? =
        fixedTime?.let { it + SystemClock.elapsedRealtime() - fixedAtElapsed }

    /**
     * The trusted current time, or the phone's clock while no time has been anchored.
     */
    fun currentTime(): Long = currentTimeOrNull() ?: System.currentTimeMillis()
}
