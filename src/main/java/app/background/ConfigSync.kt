/*
 * Keeps the stored configuration in step with the server. start() checks at once with retry, and
 * run() then fires every 20 minutes, checking without retry once unpaused. A check compares the
 * stored config version with an optional given version, and requests an update through the remote
 * API when they differ or none is given. applyConfig writes a successful response field by field
 * into the head settings, flushes them and runs configChangedCallback. A failed retrying check
 * reposts ConfigCheckRunnable after 5 seconds on the same handler, and stop() cancels both the
 * periodic and the retry posts.
 */
package app.background

import android.os.Handler
import android.os.HandlerThread
import app.config.MobileApp
import app.core.SettingKey
import app.di.AppComponent
import app.model.ConfigModel
import app.model2.LogMode
import app.model2.TransportMode
import app.util.logDebug
import app.util.logError
import kotlin.math.pow

class ConfigSync(
    private val app: MobileApp,
    private val serviceLocator: AppComponent,
    private val handlerThread: HandlerThread,
    private val configChangedCallback: Runnable
) : Runnable {

    /**
     * Retry entry point. Calls checkConfigVersion with retry true, so a failure keeps rescheduling
     * itself every 5 seconds until stop() runs.
     */
    class ConfigCheckRunnable(private val service: ConfigSync) : Runnable {

        override fun run() {
            service.checkConfigVersion(true)
        }
    }

    /**
     * Both the 20-minute run and the 5-second retries are posted to this one handler, so
     * removeCallbacks on it cancels either.
     */
    private val handler = Handler(handlerThread.looper)
    /**
     * A single shared instance, so removeCallbacks(retryRunnable) finds and drops any pending
     * retry.
     */
    private val retryRunnable = ConfigCheckRunnable(this)

    /**
     * While true, run() only reschedules itself. It turns false when a retrying check gets a
     * response or finds the version already current.
     */
    private var paused = true

    // Set by stop(): a check still in flight then schedules no retry.
    private var stopped = false

    /**
     * Config numbers must arrive as Double; any other type throws ClassCastException, which
     * applyConfig catches for that key alone.
     */
    private fun Any?.asFloat() = (this as Double).toFloat()

    /**
     * Truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    private fun Any?.asInt() = (this as Double).toInt()

    /**
     * Returns 2^value - 1; for example 3 gives 7 and 0 gives 0. The result is exact for value 0 to
     * 31, because Double.toUInt saturates above the UInt range.
     */
    @ExperimentalUnsignedTypes
    private fun powerOfTwoMinusOne(value: Int): UInt {
        return 2.0.pow(value).toUInt() - 1u
    }

    /**
     * Writes each recognised key into the in-memory head settings config. Each key has its own
     * try, so a bad value is logged and skipped without stopping the rest, and unknown keys match
     * no branch and change nothing.
     */
    private fun applyConfig(config: ConfigModel) {
        val values = config.values
        // With no values nothing is stored, and the version update, flush and callback below are
        // all skipped.
        if (values == null) {
            serviceLocator.isDataAllowed = true
            return
        }

        val persistent = serviceLocator.settings.head().getConfig()

        // Keys are applied in map order; a DELETED key set to true ends the method, so keys after
        // it are not applied.
        for ((configKey, value) in values) {

            try {
                when (configKey) {
                    SettingKey.MINIMAL_ACCURACY.key -> persistent.minimalAccuracy = value as Double
                    SettingKey.VEHICLE_TYPE.key -> persistent.vehicleType = value as String
                    SettingKey.SPEED_FILTER_STOP_DETECTION_PERIOD.key -> persistent.bravaNix.stopDetectionPeriod = value.asInt()
                    SettingKey.SPEED_FILTER_MOVEMENT_TIMER_INCREMENT.key -> persistent.bravaNix.movementTimerIncrement = value.asInt()
                    SettingKey.SPEED_FILTER_ENABLED.key -> persistent.bravaNix.useBravaNix = value as Boolean
                    SettingKey.SPEED_FILTER_START_SPEED_SAT_4.key -> persistent.bravaNix.startSpeed.sat4Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_START_SPEED_SAT_5.key -> persistent.bravaNix.startSpeed.sat5Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_START_SPEED_SAT_6.key -> persistent.bravaNix.startSpeed.sat6Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_START_SPEED_SAT_7.key -> persistent.bravaNix.startSpeed.sat7Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_START_SPEED_SAT_8.key -> persistent.bravaNix.startSpeed.sat8Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_START_SPEED_SAT_9.key -> persistent.bravaNix.startSpeed.sat9Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_START_TIME_SAT_4.key -> persistent.bravaNix.startTime.sat4Time = powerOfTwoMinusOne(value.asInt())
                    SettingKey.SPEED_FILTER_START_TIME_SAT_5.key -> persistent.bravaNix.startTime.sat5Time = powerOfTwoMinusOne(value.asInt())
                    SettingKey.SPEED_FILTER_START_TIME_SAT_6.key -> persistent.bravaNix.startTime.sat6Time = powerOfTwoMinusOne(value.asInt())
                    SettingKey.SPEED_FILTER_START_TIME_SAT_7.key -> persistent.bravaNix.startTime.sat7Time = powerOfTwoMinusOne(value.asInt())
                    SettingKey.SPEED_FILTER_START_TIME_SAT_8.key -> persistent.bravaNix.startTime.sat8Time = powerOfTwoMinusOne(value.asInt())
                    SettingKey.SPEED_FILTER_START_TIME_SAT_9.key -> persistent.bravaNix.startTime.sat9Time = powerOfTwoMinusOne(value.asInt())
                    SettingKey.SPEED_FILTER_DRIVING_SPEED_SAT_4.key -> persistent.bravaNix.drivingSpeed.sat4Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_DRIVING_SPEED_SAT_5.key -> persistent.bravaNix.drivingSpeed.sat5Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_DRIVING_SPEED_SAT_6.key -> persistent.bravaNix.drivingSpeed.sat6Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_DRIVING_SPEED_SAT_7.key -> persistent.bravaNix.drivingSpeed.sat7Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_DRIVING_SPEED_SAT_8.key -> persistent.bravaNix.drivingSpeed.sat8Speed = value.asFloat()
                    SettingKey.SPEED_FILTER_DRIVING_SPEED_SAT_9.key -> persistent.bravaNix.drivingSpeed.sat9Speed = value.asFloat()
                    SettingKey.MOTION_DETECTION_ENABLED.key -> persistent.motionDetectionConfig.useMotionSensorAfterSignificantStop = value as Boolean
                    SettingKey.MOTION_DETECTION_HISTORY_SIZE.key -> persistent.motionDetectionConfig.historySize = value.asInt()
                    SettingKey.MOTION_DETECTION_MOVEMENT_THRESHOLD.key -> persistent.motionDetectionConfig.movementThreshold = value.asFloat()
                    SettingKey.MOTION_DETECTION_SIGNIFICANT_STOP_TIME.key -> persistent.motionDetectionConfig.significantStopTime = value.asInt()
                    SettingKey.BACKLOG_SEND_INTERVAL.key -> persistent.backlogConfig.sendInterval = value.asInt()
                    SettingKey.BACKLOG_SEND_AMOUNT.key -> persistent.backlogConfig.sendAmount = value.asInt()
                    SettingKey.SEND_DIAGNOSTICS.key -> persistent.sendDiagnostics = value as Boolean
                    SettingKey.DIAGNOSTICS_LEVEL.key -> {
                        val logger = value as String
                        // Any string other than exactly VERBOSE, such as verbose or DEBUG, falls
                        // back to NORMAL.
                        persistent.diagnosticsLevel = if (logger == "VERBOSE") {
                            LogMode.VERBOSE
                        } else {
                            LogMode.NORMAL
                        }
                    }
                    SettingKey.CHECK_INTERNET_INTERVAL.key -> persistent.checkInternetInterval = value.asInt()
                    SettingKey.RADIUS_FILTER_ENABLED.key -> persistent.radiusFilter.enabled = value as Boolean
                    SettingKey.RADIUS_FILTER_RADIUS_SAT_4.key -> persistent.radiusFilter.radius.sat4Radius = value.asInt()
                    SettingKey.RADIUS_FILTER_RADIUS_SAT_5.key -> persistent.radiusFilter.radius.sat5Radius = value.asInt()
                    SettingKey.RADIUS_FILTER_RADIUS_SAT_6.key -> persistent.radiusFilter.radius.sat6Radius = value.asInt()
                    SettingKey.RADIUS_FILTER_RADIUS_SAT_7.key -> persistent.radiusFilter.radius.sat7Radius = value.asInt()
                    SettingKey.RADIUS_FILTER_RADIUS_SAT_8.key -> persistent.radiusFilter.radius.sat8Radius = value.asInt()
                    SettingKey.RADIUS_FILTER_RADIUS_SAT_9.key -> persistent.radiusFilter.radius.sat9Radius = value.asInt()
                    SettingKey.RADIUS_FILTER_TIME_SAT_4.key -> persistent.radiusFilter.time.sat4Time = value.asInt()
                    SettingKey.RADIUS_FILTER_TIME_SAT_5.key -> persistent.radiusFilter.time.sat5Time = value.asInt()
                    SettingKey.RADIUS_FILTER_TIME_SAT_6.key -> persistent.radiusFilter.time.sat6Time = value.asInt()
                    SettingKey.RADIUS_FILTER_TIME_SAT_7.key -> persistent.radiusFilter.time.sat7Time = value.asInt()
                    SettingKey.RADIUS_FILTER_TIME_SAT_8.key -> persistent.radiusFilter.time.sat8Time = value.asInt()
                    SettingKey.RADIUS_FILTER_TIME_SAT_9.key -> persistent.radiusFilter.time.sat9Time = value.asInt()
                    SettingKey.TRANSPORT_SEND_INTERVAL.key -> persistent.transportConfig.sendInterval = value.asInt()
                    SettingKey.POLL_DOI_INTERVAL.key -> persistent.pollDoiInterval = value.asInt()

                    // UDP / HTTP mode
                    SettingKey.TRANSPORT_MODE.key -> {
                        val mode = value as String
                        // Only the exact string HTTP selects HTTP; anything else, lowercase http
                        // included, gives UDP.
                        persistent.transportConfig.transportMode = if (mode == "HTTP") {
                            TransportMode.HTTP
                        } else {
                            // default
                            TransportMode.UDP
                        }
                    }

                    // BLE
                    SettingKey.BLE_ENABLED.key -> persistent.ble.enabled = value as Boolean
                    SettingKey.BLE_MINIMUM_SEEN.key -> persistent.ble.minimumSeen = value.asInt()
                    SettingKey.BLE_KEEP_HISTORY_TIME.key -> persistent.ble.keepHistoryTime = value.asInt()
                    SettingKey.BLE_LOST_TAG_TIMEOUT.key -> persistent.ble.lostTagTimeout = value.asInt()
                    SettingKey.BLE_POSITION_VALID_TIMEOUT.key -> persistent.ble.positionValidTimeout = value.asInt()
                    SettingKey.BLE_RESEND_TAG_WHILE_DRIVING_TIMEOUT.key -> persistent.ble.resendTagWhileDrivingTimeout = value.asInt()
                    SettingKey.BLE_DRIVING_REQUIRED_SPEED.key -> persistent.ble.drivingRequiredSpeed = value.asFloat()
                    SettingKey.BLE_CUSTOM_MAC_ADDRESSES.key -> {
                        // The list is replaced, not merged. It keeps only comma-separated entries
                        // of exactly 17 characters, the length of a colon-separated MAC address,
                        // so an entry with a space after the comma is 18 characters and is
                        // dropped.
                        persistent.ble.customMacAddresses.clear()
                        persistent.ble.customMacAddresses.addAll((value as String).split(",").filter { it.length == 17 })
                    }
                    SettingKey.BLE_B400_LIGHT_SENSOR_THRESHOLD.key -> persistent.ble.b400LightSensorThreshold = value.asInt()
                    SettingKey.BLE_TEMPERATURE_CHANGE_THRESHOLD.key -> persistent.ble.temperatureChangeThreshold = value.asFloat()
                    SettingKey.DELETED.key -> {
                        // Returning here skips the version update, flush, isDataAllowed and
                        // callback. Fields that earlier keys changed in memory are not flushed by
                        // this call.
                        if (value as Boolean) {
                            app.resetApp()
                            return
                        }
                    }
                }
            } catch (e: Exception) {
                logError("Error parsing config key: ${configKey} -> ${value}", e)
            }
        }

        logDebug("Parsed new config (version: ${config.version})")

        // A response without a version leaves both stored versions unchanged. With one, the app
        // version is stored as 1.13.1, the same literal that checkConfigVersion compares against.
        config.version?.let {
            serviceLocator.settings.head().getData().setConfigVersion(it) // update version
            serviceLocator.settings.head().getData().setAppVersion("1.13.1") // update version
        }

        // isDataAllowed and the callback follow only after the flush call returns.
        serviceLocator.settings.flush()
        serviceLocator.isDataAllowed = true

        // invoke callback since we got a new config
        configChangedCallback.run()
    }

    /**
     * newVersion, when given, is compared with the stored version, and a match skips the request.
     * With retry true, success unpauses run() and failure reposts retryRunnable. With retry false,
     * as called from run(), a failure just waits for the next 20-minute tick.
     */
    fun checkConfigVersion(
        retry: Boolean,
        newVersion: Int? = null
    ) {
        logDebug("retry $retry newVersion $newVersion")
        val configData = serviceLocator.settings.head().getData()
        val configVersion = configData.getConfigVersion()
        val appVersion = configData.getAppVersion()
        // True whenever the stored app version is not 1.13.1, for example before any config
        // response has stored one.
        val isReleaseToSlowRollout = appVersion != "1.13.1"

        // Example: with stored version 7, a newVersion of 7 sends nothing, while 8 or null sends a
        // request carrying 7.
        if (newVersion == null || newVersion != configVersion) {
            val task = serviceLocator.remoteApi.checkForUpdate(configVersion, isReleaseToSlowRollout)

            task.promise.success { config ->
                logDebug("Got config")
                if (retry) {
                    // Set before applyConfig, so periodic checks resume even if applying the
                    // config throws.
                    paused = false
                }
                try {
                    applyConfig(config)
                } catch (e: Exception) {
                    logError("Error parsing config", e)
                }
            }.fail {
                if (retry) {
                    // retry a while later
                    synchronized(this@ConfigSync) {
                        // A request left over from an earlier start may fail too: one pending retry
                        // at most, so a single retry chain runs.
                        handler.removeCallbacks(retryRunnable)
                        // Shares the monitor of the @Synchronized start() and stop(). A stop()
                        // that runs first leaves stopped true here, and one that runs later
                        // removes the retry posted here.
                        if (!stopped) handler.postDelayed(retryRunnable, 5000L)
                    }
                }
            }
        } else {
            if (retry) {
                // A version that is already current unpauses periodic checks just as a response
                // does.
                paused = false
            }
            logDebug("Up to date")
        }
    }

    /**
     * Cancels pending periodic and retry posts so a second start() leaves one chain, then pauses
     * periodic checks and checks now with retry. The first periodic tick comes 1200000 ms, 20
     * minutes, later.
     */
    @Synchronized
    fun start() {
        stopped = false
        handler.removeCallbacks(this)
        handler.removeCallbacks(retryRunnable)
        paused = true
        checkConfigVersion(true)
        handler.postDelayed(this, 1200000L)
    }

    @Synchronized
    fun stop() {
        // Only retries and periodic ticks are cancelled; a request already sent can still succeed
        // and apply its config.
        stopped = true
        handler.removeCallbacks(this)
        handler.removeCallbacks(retryRunnable)
    }

    override fun run() {
        // Rescheduling first keeps the ticks going while paused. A paused tick sends nothing, and
        // an unpaused one checks without retry.
        handler.postDelayed(this, 1200000L)
        if (paused) return
        checkConfigVersion(false)
    }

}
