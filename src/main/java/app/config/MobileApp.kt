/*
 * Sets up app-wide state when the process starts. onCreate registers the instance, starts a
 * background thread and opens the Room database. It then builds the AppComponent service locator,
 * publishes it through the companion, and sets up Kovenant dispatchers, Firebase messaging, a
 * cached Flutter engine and a binding to an external update service. The token, device identity
 * and reset methods read serviceLocator, so they work only after onCreate has assigned it.
 * resetApp clears settings and notifies Flutter and broadcast receivers.
 */
package app.config

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.provider.Settings

import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager

import app.core.ExecutorDispatcher
import app.core.InstanceHolder
import app.devicedata.DevicePlugin
import app.devicedata.GpsAugeTabPlugin
import app.di.AppComponent
import app.di.AppComponentImpl
import app.error.NoTokenException
import app.locale.RemoteConnection
import app.locale.RootTabService
import app.model2.DeviceType
import app.util.logDebug
import app.util.logError
import api.ServiceProvider
import location.LocationTracker
import migrations.Migration1To2
import migrations.Migration2To3
import migrations.Migration3To4
import migrations.Migration4To5
import migrations.Migration5To6

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import de.draritra.gpsaugemobile.data.room.LocalDatabase
import de.draritra.gpsaugemobile.data.work.SetPushServiceWorker
import de.draritra.gpsaugemobile.service.location.LocationService_

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.androidUiDispatcher
import nl.komponents.kovenant.ui.KovenantUi

import org.androidannotations.annotations.EApplication

@SuppressLint("Registered")
@EApplication
open class MobileApp : Application(), Configuration.Provider {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException, and
     * the FCM callback relies on it being set first.
     */
    lateinit var serviceLocator: AppComponent
    lateinit var database: LocalDatabase
    /**
     * Set only by initFlutter; both plugins wrap the same engine.
     */
    lateinit var flutter: DevicePlugin
    lateinit var gpsAugeTabFlutter: GpsAugeTabPlugin

    /**
     * Filled later by the asynchronous Firebase token callback; stays null if that request fails.
     */
    var fcmToken: String? = null
    var flutterEngine: FlutterEngine? = null
    /**
     * Zero until resetApp stores its marker; nothing in this class sets it back.
     */
    var resetCode: Int = 0
    var activityClass: Class<out Activity>? = null
    val backgroundStore = LocationTracker()
    /**
     * Started in onCreate; its looper exists only after start(), so handlers built on it must be
     * created after that.
     */
    val backgroundThread =
        HandlerThread("background-handler", Process.THREAD_PRIORITY_MORE_FAVORABLE)

    /**
     * Lazy, so the connection is built on first use in onCreate's bind call, and that same
     * instance is reused afterwards.
     */
    val tabAdminConnection by lazy {
        RemoteConnection(this)
    }

    /**
     * UI callbacks go to the Android main-thread dispatcher, while callback and worker contexts
     * share one ExecutorDispatcher instance.
     */
    private fun initKovenant() {
        KovenantUi.uiContext {
            dispatcher = androidUiDispatcher()
        }

        val dispatcher = ExecutorDispatcher()
        Kovenant.context {
            callbackContext {
                this.dispatcher = dispatcher
            }
            workerContext {
                this.dispatcher = dispatcher
            }
        }
    }

    /**
     * WorkManager initialises on first use with this configuration (no library manifest brings its
     * start-up provider).
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * The token arrives asynchronously; onFcmTokenComplete can use serviceLocator because onCreate
     * assigns it before calling this method.
     */
    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onFcmTokenComplete(this, task)
        }
    }

    /**
     * On failure it logs and leaves fcmToken null. On success it stores the token. Only when the
     * stored device id is above zero does it enqueue work that sends the token with service type
     * "FCM". With a device id of 0 the token is only kept.
     */
    private fun onFcmTokenComplete(app: MobileApp, task: Task<String>) {
        if (!task.isSuccessful) {
            logError("Error getting fcm token", task.exception!!)
            return
        }

        app.fcmToken = task.result
        logDebug("Token received")
        if (app.serviceLocator.settings.head().getAuthentication().getDeviceId() > 0) {
            app.fcmToken?.let {
                val worker = SetPushServiceWorker.buildRequest(
                    app,
                    "FCM",
                    it
                )
                WorkManager.getInstance(app).enqueue(worker)
            }
        }
    }

    /**
     * Each argument becomes an extra only when non-null, so the service must handle absent extras;
     * the Boolean travels as the int 1 or 0.
     */
    fun startLocationService(
        deviceId: Int?,
        jwt: String?,
        deviceType: DeviceType?,
        userName: String?,
        extendedDeviceUsesBleTags: Boolean?
    ) {
        val intent = Intent(this, LocationService_::class.java)
        deviceId?.let {
            intent.putExtra("device-id", it)
        }
        jwt?.let {
            intent.putExtra("jwt", it)
        }
        deviceType?.let {
            intent.putExtra("type", it.resolveName)
        }
        userName?.let {
            intent.putExtra("user-name", it)
        }
        extendedDeviceUsesBleTags?.let {
            intent.putExtra("extended_device_ble_tags", if (it) 1 else 0)
        }

        // From Android O on, the started service must call startForeground shortly after this, or
        // the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * On a tab device a non-null serial from tabService wins; otherwise ANDROID_ID from
     * Settings.Secure is returned.
     */
    fun getDeviceIdentifier(): String? {
        if (TabDevice.isTabDevice()) {
            val gpsAugeTabSerial = serviceLocator.tabService.getSerialNumber()
            if (gpsAugeTabSerial != null) {
                return gpsAugeTabSerial
            }
        }
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Falls back in order: the tab serial with a fixed prefix, the "device_name" global setting,
     * then the trimmed manufacturer and model. It returns null if all are missing or blank; for
     * example " Acme" and "X1 " give "Acme X1".
     */
    fun getDeviceName(): String? {
        if (TabDevice.isTabDevice()) {
            val gpsAugeTabSerial = serviceLocator.tabService.getSerialNumber()
            if (gpsAugeTabSerial != null) {
                return "GPSauge TAB $gpsAugeTabSerial"
            }
        }

        // Any exception from reading this setting is swallowed so the manufacturer/model fallback
        // still runs.
        try {
            val customDeviceName = Settings.Global.getString(contentResolver, "device_name")
            if (customDeviceName != null) {
                return customDeviceName
            }
        } catch (e: Exception) {
        }

        val manufacturer = Build.MANUFACTURER
        if (manufacturer != null) {
            val deviceModel = Build.MODEL
            if (deviceModel != null) {
                val fullDeviceName = "${manufacturer.trim()} ${deviceModel.trim()}"
                if (fullDeviceName.isNotBlank()) {
                    return fullDeviceName
                }
            }
        }

        return null
    }

    /**
     * An empty or whitespace-only JWT yields null; otherwise the stored JWT is prefixed with
     * "Bearer ".
     */
    fun getBearerToken(): String? {
        if (serviceLocator.settings.head().getAuthentication().getJwt()
                .isBlank()
        ) {
            return null
        }
        return "Bearer ${serviceLocator.settings.head().getAuthentication().getJwt()}"
    }

    /**
     * For callers that cannot continue unauthenticated: turns the null case into NoTokenException.
     */
    fun requireBearerToken(): String {
        return getBearerToken() ?: throw NoTokenException()
    }

    override fun onCreate() {
        logDebug("App Started")
        InstanceHolder.instance = this
        backgroundThread.start()
        // The migrations chain upgrades older schema versions step by step; an upgrade with no
        // matching path makes Room throw when the database is opened.
        database = Room.databaseBuilder(this, LocalDatabase::class.java, "local-database")
            .addMigrations(
                Migration1To2(),
                Migration2To3(),
                Migration3To4(),
                Migration4To5(),
                Migration5To6(),
            ).build()
        // Built after the database because it is passed in, and copied to the companion so
        // currentServiceLocator sees it.
        serviceLocator = AppComponentImpl(this, database, ServiceProvider())
        sharedServiceLocator = serviceLocator
        super.onCreate()
        initKovenant()

        // Only a RootTabService loads its tab type here; other tabService implementations are left
        // as they are.
        if (TabDevice.isTabDevice()) {
            val service = serviceLocator.tabService
            if (service is RootTabService) {
                service.loadTabType()
            }
        }

        initFirebase()
        initFlutter()

        ProtocolConstants.getProtocolVersion()

        // The external service is created on bind if it is installed; exceptions thrown while
        // binding are logged so start-up still finishes.
        try {
            val serviceIntent = Intent()
            serviceIntent.component =
                ComponentName("de.draritra.tabadmin", "de.draritra.tabadmin.UpdateService")
            bindService(serviceIntent, tabAdminConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            logError("Error binding tab admin service", e)
        }
    }

    /**
     * The null check keeps one engine across repeated calls. The plugins are attached before the
     * Dart entrypoint runs, and tab channels are registered only on tab devices.
     */
    fun initFlutter() {
        if (flutterEngine != null) {
            return
        }
        flutterEngine = FlutterEngine(this)
        flutter = DevicePlugin(this, flutterEngine!!)
        gpsAugeTabFlutter = GpsAugeTabPlugin(this, flutterEngine!!)
        if (TabDevice.isTabDevice()) {
            gpsAugeTabFlutter.registerChannels()
        }
        // Start executing Dart code.
        flutterEngine?.dartExecutor?.executeDartEntrypoint(
            DartExecutor.DartEntrypoint.createDefault()
        )

        // Cache the FlutterEngine.
        FlutterEngineCache
            .getInstance()
            .put("gpsauge_mobile", flutterEngine)

        logDebug("Init Flutter complete")
    }

    /**
     * Requires initFlutter to have run, since flutter is lateinit. It stores the marker, notifies
     * Flutter, clears settings and then broadcasts the reset action.
     */
    fun resetApp() {
        // Marker value set when the app is reset
        resetCode = 0x46253846
        flutter.notifyAppReset()
        serviceLocator.settings.reset()
        sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.RESET_APP"))
    }

    companion object {
        /**
         * Null until onCreate assigns it; lets code without an Application reference reach the
         * same AppComponent.
         */
        private var sharedServiceLocator: AppComponent? = null
        private val mainHandler: Handler = Handler(Looper.getMainLooper())

        fun currentServiceLocator(): AppComponent? {
            return sharedServiceLocator
        }
    }
}
