/*
 * Detects when a trip starts and follows it until it stops, from Android location fixes passed to
 * onLocation. While no trip runs, each accepted fix updates speed bitmasks per satellite tier.
 * Once a speed-based trip has ended, it also updates streaks of distance from the anchor where
 * that trip stopped. Fixes that start nothing are buffered, so a detected start can also report
 * the fast fixes that led to it. During a trip, timeBudget grows on fast fixes and drains on slow
 * ones; reaching zero ends the trip and sets the anchor. Fixes are recorded through
 * recordLocation, which throttles by send interval, adds mileage and queues an upload on a
 * background task.
 */
package trip.detection

import android.location.Location
import android.os.BatteryManager
import app.core.GeoUtil
import app.di.AppComponent
import app.model2.CoordinateModel
import app.model2.GpsLocationModel
import app.storage.PersistentQueue
import app.util.logDebug
import app.util.logInfo
import kotlin.math.abs
import kotlin.math.min
import nl.komponents.kovenant.task

@ExperimentalUnsignedTypes
internal class TripDetector(
    private val serviceLocator: AppComponent,
    private val persistentStorage: PersistentQueue,
    private val batteryManager: BatteryManager
) : TripController {
    /**
     * Seconds left before a running trip counts as stopped; zero means no trip is running. It
     * rises on fast fixes, capped at stopDetectionPeriod, and falls by the seconds between slow
     * fixes.
     */
    private var timeBudget: Int = 0
    /**
     * Bit history per satellite tier, shifted left once per fix outside a trip. Bit 0 is the
     * latest fix and is set when that fix had at least the tier's satellite count and beat its
     * start speed; a UInt holds the last 32 fixes.
     */
    private var satMask4: UInt = 0u
    private var satMask5: UInt = 0u
    private var satMask6: UInt = 0u
    private var satMask7: UInt = 0u
    private var satMask8: UInt = 0u
    private var satMask9: UInt = 0u
    /**
     * Consecutive fixes that were both far enough from the anchor and fast enough for each tier;
     * any failing fix zeroes the tier's count.
     */
    private var streak4 = 0
    private var streak5 = 0
    private var streak6 = 0
    private var streak7 = 0
    private var streak8 = 0
    private var streak9 = 0
    /**
     * Seconds with no fast fix in any mask, which drives the stop callback.
     */
    private var stillCounter = 0
    /**
     * Where the last speed-based trip ended. Radius detection needs it to be set, and any detected
     * start clears it.
     */
    private var anchorLocation: Location? = null
    /**
     * Last fix that passed the accuracy filter, used for the duplicate-second check and for speed
     * from displacement.
     */
    private var previousLocation: Location? = null
    /**
     * Last fix passed on by recordLocation, the base for the send-interval throttle.
     */
    private var lastReportedLocation: Location? = null
    private var stopAction: Runnable? = null
    /**
     * Fixes that started nothing, with the newest at index 0; each new one shifts the rest toward
     * index 31 and the oldest drops off.
     */
    private val recentLocations = arrayOfNulls<Location>(32)

    init {
        // A new detector begins as if a trip were running, so with speed detection on the first
        // fixes must drain the budget before start checks run.
        timeBudget = persistentStorage.head().getConfig().bravaNix.stopDetectionPeriod
    }

    override fun reset() {
        // Acts only when no trip runs. A budget of 1 sends the next fix through the in-trip branch
        // of detectStartBySpeed: a slow fix 1 s later drops it to 0, sets the anchor there and
        // records it forced, while a fast one grows it into a trip.
        if (timeBudget < 1) {
            timeBudget = 1
            stillCounter = 0
            resetCounters()
            for (i in recentLocations.indices) {
                recentLocations[i] = null
            }
        }
    }

    override fun resetStillCounter() {
        stillCounter = 0
    }

    override fun onLocation(location: Location) {
        // Fixes are dropped entirely until a device id exists; nothing is buffered or remembered.
        if (persistentStorage.head().getAuthentication().getDeviceId() == 0) {
            logInfo("Received Location but no deviceid")
            return
        }

        // Ignore duplicate timestamps
        val last = previousLocation
        if (last != null) {
            // Fixes are compared in whole seconds, so fixes at 12.100 s and 12.900 s count as
            // duplicates; the second is dropped without updating previousLocation.
            val currentSeconds = location.time / 1000L
            val previousSeconds = last.time / 1000L
            if (previousSeconds == currentSeconds) {
                logDebug("Ignored a location because its unix timestamp is the same as the previous")
                return
            }
        }

        // Inaccurate fixes return before previousLocation is updated, so a later speed estimate
        // spans the gap back to the last accurate fix.
        if (!isAccurate(location)) {
            return
        }

        var consumed: Boolean
        if (persistentStorage.head().getConfig().bravaNix.useBravaNix) {
            consumed = detectStartBySpeed(location)
        } else {
            recordLocation(location, false)
            consumed = true
        }

        // Radius detection is tried only when no trip runs and speed detection found no start;
        // consumed is true whenever a trip runs or a start was just detected.
        val detectRadius = !consumed && timeBudget == 0 && persistentStorage.head().getConfig().radiusFilter.enabled
        // A fix is buffered only when no detector claimed it, so a start detected later can replay
        // it.
        val bufferLocation = if (detectRadius) !detectStartByRadius(location) else !consumed
        if (bufferLocation) {
            addRecentLocation(location)
        }
        // Updated last, so the checks above compare against the fix before this one.
        previousLocation = location
    }

    override fun setOnStopListener(callback: Runnable?) {
        stopAction = callback
    }

    fun getTimeBudget(): Int = timeBudget
    /**
     * Counts of 4 or fewer share the first tier and counts of 9 or more share the last, the same
     * bucketing the start checks use.
     */
    fun getSatMask(satellites: Int): UInt = when {
        satellites <= 4 -> satMask4
        satellites == 5 -> satMask5
        satellites == 6 -> satMask6
        satellites == 7 -> satMask7
        satellites == 8 -> satMask8
        else -> satMask9
    }
    fun getStillCounter(): Int = stillCounter
    fun getAnchorLocation(): Location? = anchorLocation
    fun setTimeBudget(value: Int) { timeBudget = value }
    fun setStillCounter(value: Int) { stillCounter = value }
    fun setAnchorLocation(location: Location?) { anchorLocation = location }

    private fun addRecentLocation(location: Location) {
        // Walks from the end so each slot is copied before it is overwritten.
        for (i in recentLocations.size - 1 downTo 1) {
            recentLocations[i] = recentLocations[i - 1]
        }
        recentLocations[0] = location
    }

    private fun detectStartByRadius(location: Location): Boolean {
        val settings = persistentStorage.head().getConfig().radiusFilter
        if (!settings.enabled) {
            recordLocation(location, false)
            return true
        }
        // Without an anchor no speed-based trip has ended, so no start is reported and the fix
        // gets buffered.
        val anchor = anchorLocation ?: return false
        if (timeBudget > 0) {
            recordLocation(location, false)
            return true
        }
        // Fixes without a satellites extra count as 0 satellites and match no tier.
        val satellites = location.extras?.getInt("satellites", 0) ?: 0
        val distance = GeoUtil.distance(anchor.latitude, anchor.longitude, location.latitude, location.longitude)
        val speedFilter = persistentStorage.head().getConfig().bravaNix
        var drivingSpeed = speedFilter.drivingSpeed
        // Location.speed is in metres per second, and times 3.6 gives km/h: 10 m/s is 36 km/h.
        val speedKph = (location.speed * 3.6)
        // Tiers are cumulative, so a 7-satellite fix can advance streak4 through streak7 at once,
        // each against its own radius and speed.
        if (satellites >= 4 && distance >= settings.radius.sat4Radius && speedKph >= drivingSpeed.sat4Speed) {
            stillCounter = 0
            streak4++
        } else streak4 = 0
        if (satellites >= 5 && distance >= settings.radius.sat5Radius && speedKph >= drivingSpeed.sat5Speed) {
            stillCounter = 0
            streak5++
        } else streak5 = 0
        if (satellites >= 6 && distance >= settings.radius.sat6Radius && speedKph >= drivingSpeed.sat6Speed) {
            stillCounter = 0
            streak6++
        } else streak6 = 0
        if (satellites >= 7 && distance >= settings.radius.sat7Radius && speedKph >= drivingSpeed.sat7Speed) {
            stillCounter = 0
            streak7++
        } else streak7 = 0
        if (satellites >= 8 && distance >= settings.radius.sat8Radius && speedKph >= drivingSpeed.sat8Speed) {
            stillCounter = 0
            streak8++
        } else streak8 = 0
        if (satellites >= 9 && distance >= settings.radius.sat9Radius && speedKph >= drivingSpeed.sat9Speed) {
            stillCounter = 0
            streak9++
        } else streak9 = 0
        // Any tier's streak reaching its count starts the trip. The replay, though, uses the time
        // of the tier matching this fix's satellite count: with sat6Time 3 and a 6-satellite fix,
        // it replays recentLocations[1] then [0], and this fix makes the third.
        if (streak4 >= settings.time.sat4Time || streak5 >= settings.time.sat5Time || streak6 >= settings.time.sat6Time || streak7 >= settings.time.sat7Time || streak8 >= settings.time.sat8Time || streak9 >= settings.time.sat9Time) {
            if (satellites <= 4) {
                flushRecentLocations(settings.time.sat4Time - 1)
            } else if (satellites == 5) {
                flushRecentLocations(settings.time.sat5Time - 1)
            } else if (satellites == 6) {
                flushRecentLocations(settings.time.sat6Time - 1)
            } else if (satellites == 7) {
                flushRecentLocations(settings.time.sat7Time - 1)
            } else if (satellites == 8) {
                flushRecentLocations(settings.time.sat8Time - 1)
            } else if (satellites >= 9) {
                flushRecentLocations(settings.time.sat9Time - 1)
            }
            // This fix becomes the first of the new trip, which starts with a full budget, no
            // anchor and an empty buffer.
            recordLocation(location, false)
            anchorLocation = null
            stillCounter = 0
            timeBudget = persistentStorage.head().getConfig().bravaNix.stopDetectionPeriod
            for (i in recentLocations.indices) {
                recentLocations[i] = null
            }
            logDebug("Start detected based on radius")
            return true
        }
        return false
    }

    private fun detectStartBySpeed(location: Location): Boolean {
        val settings = persistentStorage.head().getConfig().bravaNix
        if (!settings.useBravaNix) {
            recordLocation(location, false)
            return true
        }
        val satellites = location.extras?.getInt("satellites", 0) ?: 0
        // Weight of the fix in seconds when the reported speed is used.
        var duration = 1
        var speed = (location.speed * 3.6)
        val last = previousLocation
        // When more than 3 s have passed, speed comes from displacement instead: 150 m over 10 s
        // is 15 m/s, or 54 km/h, and the fix then weighs 10 s. The weight is capped at 20 s.
        if (last != null && location.time > last.time + 3000L) {
            val seconds = abs(location.time - last.time) / 1000.0
            val distance = GeoUtil.distance(location.latitude, location.longitude, last.latitude, last.longitude)
            speed = (distance / seconds) * 3.6
            logDebug("Calculated speed and time ($distance m in $seconds s = $speed km/h)")
            duration = min(seconds.toInt(), 20)
        }
        // In a trip, with movementTimerIncrement 2, a fast fix 5 s after the last adds 10, capped
        // at stopDetectionPeriod; a slow one subtracts 5, floored at 0.
        if (timeBudget > 0) {
            val drivingVelocityKph = settings.drivingSpeed
            val threshold = drivingVelocityKph.getSpeedForSatellites(satellites)
            if (speed > threshold) {
                timeBudget += settings.movementTimerIncrement * duration
                if (timeBudget > settings.stopDetectionPeriod) {
                    timeBudget = settings.stopDetectionPeriod
                }
            } else {
                timeBudget -= duration
                if (timeBudget < 0) timeBudget = 0
            }
            // The trip ends at this fix, which becomes the anchor for radius detection. Its speed
            // is zeroed on the Location object itself, and the forced flag bypasses the send
            // throttle so the stop point is recorded.
            if (timeBudget <= 0) {
                anchorLocation = location
                location.speed = 0f
            }
            // Returns true either way, so fixes during a trip are never buffered.
            recordLocation(location, timeBudget <= 0)
            return true
        }
        // Each mask keeps one bit per received location, set when that location was fast enough
        satMask4 = satMask4 shl 1
        satMask5 = satMask5 shl 1
        satMask6 = satMask6 shl 1
        satMask7 = satMask7 shl 1
        satMask8 = satMask8 shl 1
        satMask9 = satMask9 shl 1
        val requiredSpeed = settings.startSpeed
        if (satellites >= 4 && speed > requiredSpeed.sat4Speed) satMask4 = satMask4 or 1u
        if (satellites >= 5 && speed > requiredSpeed.sat5Speed) satMask5 = satMask5 or 1u
        if (satellites >= 6 && speed > requiredSpeed.sat6Speed) satMask6 = satMask6 or 1u
        if (satellites >= 7 && speed > requiredSpeed.sat7Speed) satMask7 = satMask7 or 1u
        if (satellites >= 8 && speed > requiredSpeed.sat8Speed) satMask8 = satMask8 or 1u
        if (satellites >= 9 && speed > requiredSpeed.sat9Speed) satMask9 = satMask9 or 1u
        val requiredTime = settings.startTime
        // Only the tier for this fix's own satellite count is tested. The required time is a bit
        // pattern the mask must fully cover: 0b111 needs the last three fixes all fast for that
        // tier.
        if ((satellites <= 4 && (satMask4 and requiredTime.sat4Time) == requiredTime.sat4Time)
            || (satellites == 5 && (satMask5 and requiredTime.sat5Time) == requiredTime.sat5Time)
            || (satellites == 6 && (satMask6 and requiredTime.sat6Time) == requiredTime.sat6Time)
            || (satellites == 7 && (satMask7 and requiredTime.sat7Time) == requiredTime.sat7Time)
            || (satellites == 8 && (satMask8 and requiredTime.sat8Time) == requiredTime.sat8Time)
            || (satellites >= 9 && (satMask9 and requiredTime.sat9Time) == requiredTime.sat9Time)) {
            // Replays the buffered fixes covered by the pattern before recording this one, then
            // starts the trip with a full budget and cleared history.
            flushRecentBySatellites(satellites)
            recordLocation(location, false)
            resetCounters()
            anchorLocation = null
            stillCounter = 0
            timeBudget = settings.stopDetectionPeriod
            for (i in recentLocations.indices) {
                recentLocations[i] = null
            }
            logDebug("Start detected based on speed")
            return true
        }
        // A fast fix anywhere in the last 32 bits of any mask, or having no listener, keeps the
        // still time at zero.
        if (satMask4 != 0u || satMask5 != 0u || satMask6 != 0u || satMask7 != 0u || satMask8 != 0u || satMask9 != 0u || stopAction == null) {
            stillCounter = 0
        } else {
            stillCounter += duration
            val intervalSettings = persistentStorage.head().getConfig().motionDetectionConfig
            // The counter is clamped to the threshold, so each further still fix reaches it again
            // and reruns the callback until a fast fix or resetStillCounter clears it.
            if (intervalSettings.useMotionSensorAfterSignificantStop && stillCounter >= intervalSettings.significantStopTime) {
                stillCounter = intervalSettings.significantStopTime
                stopAction?.run()
            }
        }
        return false
    }

    private fun isAccurate(location: Location): Boolean {
        // Smaller accuracy values are better, and the check is strict: with minimalAccuracy 30, a
        // fix of accuracy 30 is rejected.
        return persistentStorage.head().getConfig().minimalAccuracy > location.accuracy
    }

    private fun resetCounters() {
        satMask4 = 0u
        satMask5 = 0u
        satMask6 = 0u
        satMask7 = 0u
        satMask8 = 0u
        satMask9 = 0u
        streak4 = 0
        streak5 = 0
        streak6 = 0
        streak7 = 0
        streak8 = 0
        streak9 = 0
    }

    private fun recordLocation(location: Location, forced: Boolean) {
        val last = lastReportedLocation
        // Non-forced fixes within sendInterval seconds of the last recorded one are skipped: with
        // an interval of 5 and the last fix at 100 s, a fix at 104 s is dropped and one at 105 s
        // goes through.
        if (last != null && location.time / 1000L < last.time / 1000L + persistentStorage.head().getConfig().transportConfig.sendInterval && !forced) {
            return
        }
        val previousCoordinate = serviceLocator.settings.head().getData().getLastSentCoordinate()
        if (previousCoordinate != null) {
            // Adds the straight-line distance from the stored coordinate to the mileage before
            // that coordinate is replaced below.
            val distance = GeoUtil.distance(previousCoordinate.getLatitude(), previousCoordinate.getLongitude(), location.latitude, location.longitude)
            val persistentData = persistentStorage.head().getData()
            // Mileage and lastReportedLocation advance even when tracking is disabled. Only the
            // upload is skipped.
            persistentData.setMileage(persistentData.getMileage() + distance)
        }
        lastReportedLocation = location
        // The stored coordinate advances with the mileage, also with tracking disabled, so the
        // next fix adds only the distance from this one.
        persistentStorage.head().getData().setLastSentCoordinate(CoordinateModel(location.latitude, location.longitude))
        if (!persistentStorage.head().isTrackingEnabled()) return
        val persistentData = persistentStorage.head().getData()
        // The model is built before the background task, so it holds the values of this call;
        // toUByte keeps only the low 8 info bits.
        val model = GpsLocationModel(
            persistentStorage.head().getAuthentication().getDeviceId(),
            location.latitude,
            location.longitude,
            location.speed,
            location.bearing,
            location.altitude,
            location.extras?.getInt("satellites", 0) ?: 0,
            location.time,
            persistentData.getInfoBits().toUByte().toInt(),
            persistentData.getMileage()
        )
        // Runs on a Kovenant background task that flushes the backlog before storing this model;
        // recordLocation returns without waiting for either.
        task {
            serviceLocator.backlogManager.flush()
            serviceLocator.locationSink.storeLocations(model)
        }
    }

    private fun flushRecentLocations(count: Int) {
        // Index 0 is the newest, so counting down replays the oldest chosen fix first. Each
        // replayed fix still passes the send throttle, and a count of 0 or less replays nothing.
        for (i in count - 1 downTo 0) {
            val location = recentLocations[i]
            if (location != null) recordLocation(location, false)
        }
    }

    private fun flushRecentBySatellites(satellites: Int) {
        val settings = persistentStorage.head().getConfig().bravaNix.startTime
        // Keeps the low 32 bits of the pattern as a non-negative value for bitCount.
        val bitset = settings.getTimeForSatellites(satellites).toLong() and 0xffff_ffffL
        val bits = java.lang.Long.bitCount(bitset)
        // One bit of the pattern stands for the current fix, which the caller records, so bits - 2
        // is the oldest buffered fix needed: 0b111 has 3 bits and replays [1] then [0].
        for (i in bits - 2 downTo 0) {
            val location = recentLocations[i]
            if (location != null) recordLocation(location, false)
        }
    }
}
