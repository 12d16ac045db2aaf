/*
 * Runs as a long-lived Android service that creates, starts and stops the background components
 * for location tracking, BLE scanning, connectivity, backlog sending and device links, and keeps
 * one foreground notification in step with the permission, GPS and Bluetooth state. onCreate
 * builds every component in initComponents and then starts them in startTracking. onStartCommand
 * stores the credentials and settings carried by the start intent, then re-arms an exact restart
 * alarm that sends an intent back to this same service. Raw Location fixes from
 * GpsLocationListener reach onLocation, while ImtpLocationModel values from gpsDataSource go
 * through locationCallback onto the main thread into onLocationUpdate, and the two paths share
 * lastFixTime. The waitingForMotion flag links waitForMotion, onSignificantMotionReceived and
 * updateTracking, so that GPS and scanning stay paused after a stop until motion or a wake-up
 * broadcast arrives.
 */
package app.location2

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import androidx.core.app.NotificationCompat

import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.service.location.LocationService_

import app.config.MobileApp
import app.config.TabDevice

import app.core.Callback
import app.core.ElapsedClock

import app.storage.PersistentStorage

import app.util.hasLocationPermissions
import app.util.logDebug
import app.util.logError
import app.util.logLazy
import app.util.logNothing
import app.util.toDebugString
import kotlin.math.abs

import app.model2.ConnectType
import app.model2.ConnectionState
import app.model2.CoordinateModel
import app.model2.ImtpLocationModel

import app.background.BacklogSender
import app.background.BatteryReceiver
import app.background.BatteryReporter
import app.background.BleScanner
import app.background.ConfigSync
import app.background.ConnectionMonitor
import app.background.GattConnectionManager
import app.background.GattServerManager
import app.background.GpsLocationListener
import app.background.GpsMonitor
import app.background.DoiPollScheduler
import app.background.MotionDetector
import app.background.NetworkMonitor
import app.background.SerialPortManager
import app.background.StatePersister
import app.background.TimingService

import trip.detection.TripDetector

import kotlin.jvm.JvmField

import nl.komponents.kovenant.task

import org.androidannotations.annotations.App
import org.androidannotations.annotations.EService
import org.androidannotations.annotations.Receiver
import org.androidannotations.annotations.SystemService

@SuppressLint("Registered")
@EService
open class LocationService : Service() {

    companion object {
        /**
         * 10 * 60 * 1000 = 600000 ms, which is ten minutes. It is added to elapsedRealtime each
         * time the restart alarm is scheduled.
         */
        private const val TRACKING_RESTART_CHECK = 10 * 60 * 1000
    }

    @SystemService
    protected lateinit var notificationManager: NotificationManager

    @SystemService
    protected lateinit var locationManager: LocationManager

    /**
     * Nullable and read with safe calls: updateForegroundNotification treats a null manager or a
     * null adapter as Bluetooth disabled, for device types that need Bluetooth.
     */
    @JvmField
    @SystemService
    protected var bluetoothManager: BluetoothManager? = null

    @SystemService
    protected lateinit var connectivityManager: ConnectivityManager

    @SystemService
    protected lateinit var sensorManager: SensorManager

    @SystemService
    protected lateinit var batteryManager: BatteryManager

    @SystemService
    protected lateinit var powerManager: PowerManager

    @SystemService
    protected lateinit var alarmManager: AlarmManager

    @App
    protected lateinit var app: MobileApp

    /**
     * Created and acquired once, on the first onStartCommand that gets past the alarm branch; it
     * is released only in stopService.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds the device id that onStartCommand resolved, either from the intent or from settings.
     */
    private var deviceId = 0

    /**
     * True between waitForMotion and onSignificantMotionReceived; updateTracking and
     * onTriggerWakeUp read it to decide whether the scanner may run.
     */
    private var waitingForMotion = false

    // Components
    private var gpsListener: GpsLocationListener? = null
    /**
     * Every component stays null until initComponents runs, and all calls go through ?., so start
     * or stop calls made before then do nothing.
     */
    private var statePersister: StatePersister? = null
    private var gpsMonitor: GpsMonitor? = null
    private var networkMonitor: NetworkMonitor? = null
    private var backlogSender: BacklogSender? = null
    private var motionDetector: MotionDetector? = null
    private var connectionMonitor: ConnectionMonitor? = null
    private var configSync: ConfigSync? = null
    private var batteryMonitor: BatteryReporter? = null
    private var doiPollScheduler: DoiPollScheduler? = null
    private var gattServerManager: GattServerManager? = null
    private var gattConnectionManager: GattConnectionManager? = null
    private var batteryReceiver: BatteryReceiver? = null
    private var bleScanner: BleScanner? = null
    private var timingService: TimingService? = null
    private var cableMonitor: SerialPortManager? = null

    /**
     * These three start as null, so the first updateForegroundNotification call never matches the
     * stored values and always posts a notification.
     */
    private var lastHasPermission: Boolean? = null
    private var lastGpsEnabled: Boolean? = null
    private var lastBtEnabled: Boolean? = null
    /**
     * elapsedRealtime in ms of the last accepted fix; it starts at 0, so the first raw fix on a
     * hardware device always passes the 10 s gate in onLocation.
     */
    private var lastFixTime = 0L
    /**
     * Once set it is never cleared on this instance, so resetApp and resetIfNeeded both do nothing
     * after the first reset begins.
     */
    private var resetting = false

    /**
     * The callback may arrive on any thread; posting to the main looper makes onLocationUpdate,
     * and its settings write, run on the main thread. A null value is dropped.
     */
    private val locationCallback = Callback<ImtpLocationModel> { location ->
        Handler(Looper.getMainLooper()).post {
            location?.let { this@LocationService.onLocationUpdate(it) }
        }
    }

    /**
     * The request codes 1 to 4 differ, so the four activity and service PendingIntents never
     * replace each other; FLAG_IMMUTABLE is required from Android 12.
     */
    private fun locationSettingsIntent(): PendingIntent {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        return PendingIntent.getActivity(
            this,
            2,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * All warning notifications use the high-importance channel and are ongoing, so the user
     * cannot swipe them away while the problem lasts.
     */
    private fun buildLocationDisabledNotification(): Notification {
        return createNotificationBuilder("service-channel-high")
            .setContentIntent(locationSettingsIntent())
            .setSmallIcon(R.drawable.ic_baseline_warning_24)
            .setContentTitle(getString(R.string.notification_service_location_disabled))
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    private fun appSettingsIntent(): PendingIntent {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())
        ).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        return PendingIntent.getActivity(
            this,
            1,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun buildBackgroundNotification(): Notification {
        return createNotificationBuilder("service-channel-high")
            .setContentIntent(appSettingsIntent())
            .setSmallIcon(R.drawable.ic_baseline_warning_24)
            .setContentTitle(getString(R.string.notification_service_allow_background))
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    private fun createNotificationBuilder(channelId: String): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext, channelId)
    }

    /**
     * The ALARM_SERVICE_RESTART action is what onStartCommand checks to take the short alarm
     * branch; FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 3 before a new
     * one is made.
     */
    private fun restartAlarmIntent(): PendingIntent {
        return PendingIntent.getService(
            applicationContext,
            3,
            LocationService_.newIntentBuilder(applicationContext)
                .action("de.draritra.gpsaugemobile.action.ALARM_SERVICE_RESTART")
                .get(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    private fun onLocationUpdate(location: ImtpLocationModel) {
        // A fix is kept only when latitude or longitude is more than 0.1 away from 0, so southern
        // and western fixes are kept too; a 0,0 fix is dropped and does not move lastFixTime.
        if (abs(location.latitude) > 0.1 || abs(location.longitude) > 0.1) {
            app.serviceLocator.settings.head().getData().setLastSentCoordinate(
                CoordinateModel(location.latitude, location.longitude)
            )

            lastFixTime = SystemClock.elapsedRealtime()
            sendLocationToStorage(location)
        }
    }

    /**
     * Every raw fix updates ElapsedClock, the trip controller and the tag scanner; only forwarding
     * to app.flutter depends on the device type.
     */
    private fun onLocation(location: Location) {
        logLazy {
            val tripDetector = app.serviceLocator.tripController as? TripDetector
            "Loc: ${location.toDebugString()} fT: ${tripDetector?.getTimeBudget()} sT: ${tripDetector?.getStillCounter()}"
        }
        ElapsedClock.setFixedTime(location.time)

        if (app.serviceLocator.settings.head().getAuthentication().getDeviceType().isHardwareDevice) {
            // On hardware devices, lastFixTime is set only by onLocationUpdate, so this measures
            // the time since the last ImtpLocationModel fix. Example: that fix at 100000 and a raw
            // fix at 105000 gives 5000, so the raw fix is not forwarded; a raw fix at 111000 gives
            // 11000, so it is forwarded.
            val timeDiff = SystemClock.elapsedRealtime() - lastFixTime
            if (timeDiff > 10000) {
                app.serviceLocator.settings.head().getData().setLastSentCoordinate(
                    CoordinateModel(location.latitude, location.longitude)
                )
                sendLocationToStorageWithTime(location)
            }
        } else {
            // Non-hardware devices forward every raw fix and refresh lastFixTime themselves.
            lastFixTime = SystemClock.elapsedRealtime()
            sendLocationToStorageWithTime(location)
        }
        // The trip controller and tag scanner also receive fixes that the hardware gate above did
        // not forward.
        app.serviceLocator.tripController.onLocation(location)
        app.serviceLocator.tagScanner.onLocation(location)
    }

    /**
     * A status change can mean GPS was switched on or off, so the notification state is checked
     * again; it only changes if a tracked value differs.
     */
    private fun onGpsStatus(status: GpsLocationListener.GpsStatus) {
        logDebug(status)
        updateForegroundNotification()
    }

    /**
     * false maps to CONNECTED_NO_INTERNET, never DISCONNECTED; only networkMonitor sets
     * DISCONNECTED.
     */
    fun setConnected(connected: Boolean) {
        app.serviceLocator.connectionStatus =
            if (connected) ConnectionState.CONNECTED else ConnectionState.CONNECTED_NO_INTERNET
    }

    /**
     * This is the path for ImtpLocationModel values that pass the 0,0 filter in onLocationUpdate.
     */
    private fun sendLocationToStorage(location: ImtpLocationModel) {
        app.flutter.sendLiveLocation(location)
    }

    /**
     * This is the path for raw Location fixes from onLocation, which carry their own timestamp.
     */
    private fun sendLocationToStorageWithTime(location: Location) {
        app.flutter.sendLocation(location)
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from Android 8.0; below that the channel ids passed to
        // the builder are ignored. Creating a channel that already exists again updates only its
        // name and description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            var channel =
                NotificationChannel(
                    "service-channel",
                    getString(R.string.notification_service_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            channel.setShowBadge(false)
            channel.description = getString(R.string.notification_service_description)

            notificationManager.createNotificationChannel(channel)
            // "service-channel" is low importance and hides the badge, for the normal active
            // notification; "service-channel-high" carries the warnings.
            channel = NotificationChannel(
                "service-channel-high",
                getString(R.string.notification_service_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = getString(
                R.string.notification_service_high_description
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun bluetoothEnableIntent(): PendingIntent {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        return PendingIntent.getActivity(
            this,
            4,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun buildBluetoothDisabledNotification(): Notification {
        return createNotificationBuilder("service-channel-high")
            .setContentIntent(bluetoothEnableIntent())
            .setSmallIcon(R.drawable.ic_baseline_warning_24)
            .setContentTitle(getString(R.string.notification_service_bluetooth_disabled))
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    /**
     * Only this notification uses the low-importance channel; it is shown once permission, GPS
     * and, where needed, Bluetooth are all available.
     */
    private fun buildActiveNotification(): Notification {
        return createNotificationBuilder("service-channel")
            .setSmallIcon(R.drawable.ic_my_location_black_24dp)
            .setContentTitle(getString(R.string.notification_service_active))
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    fun stopTracking() {
        // The gpsDataSource callback is detached first, so no further ImtpLocationModel update is
        // posted while the components shut down.
        app.serviceLocator.gpsDataSource.setCallback(null)
        gpsListener?.stop()
        motionDetector?.stop()
        bleScanner?.stop()
        gattServerManager?.stop()
        gattConnectionManager?.stop()
        statePersister?.stop()
        gpsMonitor?.stop()
        networkMonitor?.unregister()
        backlogSender?.onStop()
        connectionMonitor?.stop()
        configSync?.stop()
        batteryMonitor?.stop()
        doiPollScheduler?.stop()
        batteryReceiver?.unregister()
        timingService?.stop()
        cableMonitor?.stop()
    }

    /**
     * GPS and scanning stay off until onSignificantMotionReceived runs, either from motionDetector or
     * from TRIGGER_WAKE_UP.
     */
    fun waitForMotion() {
        logDebug("Waiting for Motion")
        // The flag is set before stopping, so an updateTracking call made while waiting stops the
        // scanner instead of restarting it.
        waitingForMotion = true
        gpsListener?.stop()
        bleScanner?.stop()
        motionDetector?.start()
    }

    @Receiver(actions = ["de.draritra.gpsaugemobile.broadcast.NEW_CONFIG"])
    fun onNewConfig(intent: Intent) {
        // A broadcast without a "version" extra passes 0 as the version.
        configSync?.checkConfigVersion(
            false,
            intent.getIntExtra("version", 0)
        )
    }

    @Receiver(actions = ["de.draritra.gpsaugemobile.broadcast.RESET_APP"])
    fun resetApp() {
        if (resetting) return
        resetting = true
        // The reset is taken on here, so a later service instance does not run it again.
        app.resetCode = 0
        // The deletions run as a Kovenant background task; always() runs stopService whether they
        // succeed or throw, so the service ends in either case.
        task {
            app.serviceLocator.settings.delete()
            app.database.locationBacklogDao.clear()
            app.database.gatewayBacklogDao.clear()
            app.database.doiOutBacklogDao.clear()
            app.database.diagnosticBacklogDao.clear()
        }.always {
            stopService()
        }
    }

    fun onSignificantMotionReceived() {
        logDebug("Significant Motion received")
        waitingForMotion = false
        // The trip controller's still counter is cleared before GPS restarts.
        app.serviceLocator.tripController.resetStillCounter()
        gpsListener?.start()
        // The scanner restarts only when extendedDeviceEnabled is exactly true; false or null
        // leaves it off.
        if (app.serviceLocator.settings.head().getConfig().ble.extendedDeviceEnabled == true) {
            bleScanner?.start()
        }
    }

    @Receiver(actions = ["de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI"])
    fun onTriggerDoi() {
        doiPollScheduler?.pollState()
    }

    @Receiver(actions = ["de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI_SEND"])
    fun onTriggerDoiSend() {
        backlogSender?.resumeMessages()
    }

    @Receiver(actions = ["de.draritra.gpsaugemobile.broadcast.TRIGGER_WAKE_UP"])
    fun onTriggerWakeUp() {
        logDebug("Wakeup because of trigger")
        // Outside the waiting state the broadcast is only logged. Stopping the detector first
        // means it cannot deliver a second onSignificantMotionReceived for the same wake-up.
        if (waitingForMotion) {
            motionDetector?.stop()
            onSignificantMotionReceived()
        }
    }

    fun initComponents() {
        // Components are only constructed here, and none are started; startTracking must run
        // afterwards, since calls on still-null components do nothing.
        gpsListener = GpsLocationListener(
            this,
            locationManager,
            { status ->
                onGpsStatus(status)
                app.backgroundStore.updateStatus(status)
            },
            { location ->
                onLocation(location)
                app.backgroundStore.updateLocation(location)
            })
        statePersister = StatePersister(
            app.serviceLocator,
            app.backgroundThread,
            app
        )
        // When the GPS state changes, the listener restarts only if the location permission check
        // with background included passes and access is granted; the scanner also needs tracking
        // to be enabled.
        gpsMonitor = GpsMonitor(app, locationManager, {
            updateForegroundNotification()
            if (hasLocationPermissions(ignoreBackground = false)) {
                val storage = app.serviceLocator.settings.head()
                if (storage.isAccessGranted()) {
                    gpsListener?.start()
                    if (storage.isTrackingEnabled())
                        bleScanner?.start()
                }
            }
        })
        // A new network counts as CONNECTED_NO_INTERNET until connectionMonitor's check reports through
        // setConnected.
        networkMonitor = NetworkMonitor(this, connectivityManager, { connected ->
            if (connected) {
                app.serviceLocator.connectionStatus = ConnectionState.CONNECTED_NO_INTERNET
                connectionMonitor?.requestConnectionCheck()
            } else {
                app.serviceLocator.connectionStatus = ConnectionState.DISCONNECTED
            }
        })
        backlogSender = BacklogSender(
            app.database,
            app.serviceLocator,
            app.serviceLocator.settings
        )
        motionDetector = MotionDetector(app.serviceLocator.settings, sensorManager, {
            onSignificantMotionReceived()
        })
        // The stop listener is registered only when the config flag is set and a step sensor
        // exists, and only with the config read at creation; without it the trip controller never
        // calls waitForMotion.
        if (app.serviceLocator.settings.head().getConfig().motionDetectionConfig.useMotionSensorAfterSignificantStop) {
            if (motionDetector?.hasStepSensor() == true) {
                app.serviceLocator.tripController.setOnStopListener {
                    waitForMotion()
                }
            }
        }
        // The result of each connectivity check reaches connectionStatus through setConnected.
        connectionMonitor =
            ConnectionMonitor(app.serviceLocator) { connected -> setConnected(connected) }
        // After a config sync, refreshTracking applies the tracking-enabled state to the BLE
        // scanner.
        configSync = ConfigSync(app, app.serviceLocator, app.backgroundThread) {
            refreshTracking()
        }
        batteryMonitor = BatteryReporter(app.serviceLocator, batteryManager, app.backgroundThread)
        doiPollScheduler = DoiPollScheduler(app.serviceLocator, app.backgroundThread)
        // connected == true turns a null state into false before it goes to app.flutter.
        gattServerManager = GattServerManager(app, { connected ->
            app.flutter.notifyConnectionState(connected == true)
        }, {
            updateForegroundNotification()
        }, app.backgroundThread)

        gattConnectionManager = GattConnectionManager(app, { connected ->
            app.flutter.notifyConnectionState(connected == true)
        }, {
            updateForegroundNotification()
        }, app.backgroundThread)

        batteryReceiver = BatteryReceiver(app, app.serviceLocator.packetSink)
        // Every scan result is passed as it is to tagScanner, which owns the found tags.
        bleScanner = BleScanner(app, object : BleScanner.ResultListener {
            override fun onDeviceFound(address: String, rssi: Int, data: ByteArray) {
                app.serviceLocator.tagScanner.onScan(address, rssi, data)
            }
        })
        cableMonitor = SerialPortManager(app)
        // TimingService receives six lambdas and decides when each one runs; one of them calls
        // resetIfNeeded, so a pending reset code is picked up without a broadcast.
        timingService = TimingService(
            {
                app.serviceLocator.tagScanner.removeExpired()
            },
            {
                bleScanner?.checkScanStatus()
            },
            {
                gpsListener?.checkStale()
            },
            {
                backlogSender?.processBacklog()
            },
            {
                resetIfNeeded()
            },
            {
                cableMonitor?.checkTimeout()
            }
        )
    }

    /**
     * Binding is not supported, so the service runs only when started.
     */
    override fun onBind(intent: Intent): IBinder? = null

    @SuppressLint("WakelockTimeout")
    override fun onCreate() {
        super.onCreate()
        // The channels must exist before the first startForeground in
        // updateForegroundNotification; initComponents must run before startTracking.
        createNotificationChannels()
        // Data is disallowed when the service is created; nothing in this service sets it back to
        // true.
        app.serviceLocator.isDataAllowed = false
        app.serviceLocator.settings.head()

        initComponents()
        startTracking()
    }

    override fun onDestroy() {
        logNothing()
        // stopService may already have run from stopSelf; running it again stops components a
        // second time, and the release error is caught there.
        stopService()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = super.onStartCommand(intent, flags, startId)
        // The alarm branch renews the alarm and returns early, without reading extras, touching
        // the wake lock or posting the notification.
        val isAlarm: Boolean = intent?.action == "de.draritra.gpsaugemobile.action.ALARM_SERVICE_RESTART"

        if (isAlarm) {
            // With no stored device id (0), an alarm ends the service and no new alarm is set, so
            // the ten-minute chain stops.
            if (app.serviceLocator.settings.head().getAuthentication().getDeviceId() == 0) {
                stopService()
                return result
            }
            alarmManager.cancel(restartAlarmIntent())
            // Exact alarms are set below Android 12, or when canScheduleExactAlarms allows them;
            // otherwise no alarm is set and the chain ends here.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + TRACKING_RESTART_CHECK,
                    restartAlarmIntent()
                )
            }
            logDebug("Got Alarm")
            // START_STICKY lets the system restart the service with a null intent; that intent
            // yields device-id -1, so the stored id is used.
            return START_STICKY
        };

        // -1 marks a missing device-id extra; a null intent or null extras give -1 as well.
        var deviceId = intent?.extras?.getInt("device-id", -1) ?: -1
        val accessToken = intent?.extras?.getString("jwt", null)
        val type = intent?.extras?.getString("type", null)
        val userName = intent?.extras?.getString("user-name", null)
        val hardware = intent?.extras?.getInt("extended_device_ble_tags", -1) ?: -1

        // Acquired with a Long.MAX_VALUE timeout, so in practice it is held until stopService
        // releases it.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "de.draritra.gpsaugemobile.LocationService:WAKE_LOCK"
            )
            wakeLock?.acquire(Long.MAX_VALUE)
        }
        updateForegroundNotification()

        logDebug(deviceId)
        // With no id in the intent and none stored (0), the service stops itself before anything
        // is written.
        if (deviceId == -1) {
            if (app.serviceLocator.settings.head().getAuthentication().getDeviceId() == 0) {
                stopService()
                return result
            }
            deviceId = app.serviceLocator.settings.head().getAuthentication().getDeviceId()
        }

        if (accessToken != null)
            app.serviceLocator.settings.head().getAuthentication().setJwt(accessToken)
        if (type != null)
            app.serviceLocator.settings.head().getAuthentication().setDeviceType(type)
        if (userName != null)
            app.serviceLocator.settings.head().getAuthentication().setUserName(userName)
        // "extended_device_ble_tags" of 1 sets extendedDeviceEnabled to true, 0 sets false, and a
        // missing extra (-1) leaves the setting as it was.
        if (hardware != -1)
            app.serviceLocator.settings.head().getConfig().ble
                .extendedDeviceEnabled = hardware != 0
        app.serviceLocator.settings.head().getAuthentication().setDeviceId(deviceId)

        // Everything written into head() above is persisted together here.
        app.serviceLocator.settings.flush()

        this.deviceId = deviceId
        val storage = app.serviceLocator.settings.head()
        // Revoked access stops GPS and scanning, but granted access does not start them here; that
        // happens in startTracking or in gpsMonitor's callback.
        if (!storage.isAccessGranted()) {
            gpsListener?.stop()
            bleScanner?.stop()
        }

        if (storage.isGpsAugeHardware()) {
            if (storage.getAuthentication().getDeviceType().connectType == ConnectType.BLE_CONNECT)
                gattConnectionManager?.start()
            else
                gattServerManager?.start()
        }

        if (TabDevice.isTabDevice() && storage.getAuthentication().getDeviceType().connectType == ConnectType.CABLE) {
            cableMonitor?.start()
        }

        // Each start command cancels the earlier alarm and schedules a new one ten minutes ahead,
        // the same as the alarm branch.
        alarmManager.cancel(restartAlarmIntent())

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TRACKING_RESTART_CHECK,
                restartAlarmIntent()
            )
        }
        return START_STICKY
    }

    fun resetIfNeeded() {
        if (resetting) return
        // A reset starts only when app.resetCode equals this exact value; 0 never triggers one.
        // resetApp sets it back to 0.
        if (app.resetCode != 0 && app.resetCode == 1176844358) {
            resetApp()
        }
    }

    fun refreshTracking() {
        updateTracking(app.serviceLocator.settings.head())
    }

    /**
     * Only the BLE scanner is controlled here: tracking off stops it and clears the tags, waiting
     * for motion stops it without clearing, and otherwise it is started.
     */
    fun updateTracking(storage: PersistentStorage) {
        if (!storage.isTrackingEnabled()) {
            bleScanner?.stop()
            app.serviceLocator.tagScanner.clearTags()
            return
        } else if (waitingForMotion) {
            bleScanner?.stop()
            return
        } else {
            bleScanner?.start()
        }
    }

    fun updateForegroundNotification() {
        val storage = app.serviceLocator.settings.head()
        val deviceType = storage.getAuthentication().getDeviceType()
        // The argument depends on isTrackingOn, so the same permission state can lead to a
        // different result when tracking is switched.
        val hasPermission = hasLocationPermissions(ignoreBackground = storage.isTrackingOn())
        val hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Bluetooth counts as enabled for device types where isDevice is false, so those types
        // never see the Bluetooth warning.
        val hasBt = if (deviceType.isDevice)
            bluetoothManager?.adapter?.isEnabled == true
        else {
            true
        }

        // If none of the three values changed, nothing is reposted and no diagnostics are sent, so
        // repeated status callbacks cost only these checks.
        if (lastHasPermission == hasPermission && lastGpsEnabled == hasGps && lastBtEnabled == hasBt) return
        lastHasPermission = hasPermission
        lastGpsEnabled = hasGps
        lastBtEnabled = hasBt

        app.serviceLocator.remoteApi.reportDiagnosticsLogged(
            "startForeground_hasPermission" to hasPermission,
            "gpsEnabled" to hasGps
        )
        // Priority is permission, then GPS, then Bluetooth. Example: permission present, GPS off
        // and Bluetooth off shows the location-disabled notification. The fixed id 100 makes each
        // call replace the previous one.
        startForeground(
            100, if (!hasPermission)
                buildBackgroundNotification()
            else if (!hasGps)
                buildLocationDisabledNotification()
            else if (!hasBt)
                buildBluetoothDisabledNotification()
            else
                buildActiveNotification()
        )
    }

    fun startTracking() {
        // The callback is attached before anything starts, so the first ImtpLocationModel update
        // already reaches onLocationUpdate.
        app.serviceLocator.gpsDataSource.setCallback(locationCallback)

        val storage = app.serviceLocator.settings.head()
        // Here GPS needs only isAccessGranted, while gpsMonitor's callback also checks location
        // permissions first.
        if (storage.isAccessGranted()) {
            gpsListener?.start()
            if (storage.isTrackingEnabled())
                bleScanner?.start()
        }

        if (storage.isGpsAugeHardware()) {
            if (storage.getAuthentication().getDeviceType().connectType == ConnectType.BLE_CONNECT)
                gattConnectionManager?.start()
            else
                gattServerManager?.start()
        }

        statePersister?.start()
        gpsMonitor?.start()
        networkMonitor?.register()
        backlogSender?.onStart()
        connectionMonitor?.start()
        configSync?.start()
        batteryMonitor?.start()
        doiPollScheduler?.start()
        batteryReceiver?.register()
        timingService?.start()

        // The cable link starts only on a TabDevice whose device type uses ConnectType.CABLE; the
        // same check runs again in onStartCommand.
        if (TabDevice.isTabDevice() && storage.getAuthentication().getDeviceType().connectType == ConnectType.CABLE) {
            cableMonitor?.start()
        }
    }

    fun stopService() {
        logNothing()
        // A reference-counted WakeLock throws when released more than it was acquired. This
        // happens when stopService runs again from onDestroy after stopSelf, so the error is
        // logged instead of thrown.
        try {
            wakeLock?.release()
        } catch (e: java.lang.Exception) {
            logError("Error unlocking wake lock", e, false)
        }
        stopTracking()
        // true removes the foreground notification together with the foreground state, before
        // stopSelf ends the service.
        stopForeground(true)
        stopSelf()
    }
}
