/*
 * Hosts the Flutter UI and decides at startup whether to continue into Flutter or to send the user
 * to a screen where permissions are granted. onCreate loads the preference-based opt-outs and
 * system managers, then runs startTrackingIfPermitted. That method reads settings in a background
 * task and checks location, battery, notification, Bluetooth and background-location requirements
 * on the UI thread. If tracking is already active, the location service is restarted in either
 * case. Home presses made while the app is open are forwarded to Flutter.
 */
package de.draritra.gpsaugemobile.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.preference.PreferenceManager
import app.config.MobileApp
import de.draritra.gpsaugemobile.service.location.LocationService_
import de.draritra.gpsaugemobile.ui.onboarding.welcome.WelcomeActivity
import io.flutter.embedding.android.FlutterActivity
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi
import app.util.hasAllBluetoothPermissions
import app.util.hasBluetoothScanAndConnect
import app.util.hasNotificationPermission
import app.util.hasPermission
import app.util.logDebug
import app.util.logNothing

class MainFlutterActivity : FlutterActivity() {
    private lateinit var app: MobileApp
    private lateinit var locationManager: LocationManager
    private lateinit var powerManager: PowerManager
    /**
     * Opt-out flags, set in onCreate before the permission check reads them; each lets the user
     * skip one requirement.
     */
    private var backgroundTrackingDisabled = false
    private var batteryOptimizationDisabled = false
    private var notificationsDisabled = false
    private var bluetoothDisabled = false

    private fun startTrackingIfPermitted() {
        val context = this
        task { app.serviceLocator.settings.head() }.successUi {
            val bleTagsEnabled = it.getConfig().ble.extendedDeviceEnabled
            val authType = it.getAuthentication().getDeviceType()
            // Because && binds tighter than ||, non-device authentication types always count as
            // permitted, while devices need every Bluetooth permission.
            val bluetoothPermitted = authType.isDevice && context.hasAllBluetoothPermissions() || !authType.isDevice

            // Example: access granted, no scan/connect permission and bluetoothDisabled false
            // gives false, so the user is sent to the next screen.
            val bleScanAndConnectPermitted =
                (!it.isAccessGranted() || context.hasBluetoothScanAndConnect() || bluetoothDisabled)

            // All requirements met: hand over to Flutter
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && (isIgnoringBatteryOptimizations() || batteryOptimizationDisabled || !authType.isAppTracking && bleTagsEnabled != true)
                && (hasNotificationPermission() || notificationsDisabled)
                && bluetoothPermitted && bleScanAndConnectPermitted
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) || backgroundTrackingDisabled || !authType.isAppTracking && bleTagsEnabled != true)
                && it.getAuthentication().trackingStatus() != 0)
                // For types that are not app tracking and have BLE tags not enabled (null counts
                // as not enabled), the battery and background-location checks are skipped; before
                // Android Q, background location is never required. A trackingStatus of 0 always
                // leads to launchNextScreen.
                app.flutter.notifyStartEvent()
            else launchNextScreen() // Else start activity where the user needs to grant permissions

            if (it.getAuthentication().trackingStatus() != 0) { // If tracking already active: Rerun intent to start service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(LocationService_.newIntentBuilder(context).get())
                else context.startService(LocationService_.newIntentBuilder(context).get()) } } }

    /**
     * Opens app.activityClass if set, or WelcomeActivity otherwise, reordering an existing
     * instance to the front, then finishes this activity; the service restart below still runs
     * afterwards.
     */
    private fun launchNextScreen() =
        startActivity((if (app.activityClass != null) Intent(this, app.activityClass!!) else Intent(this, WelcomeActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).also { finish() }

    private fun isIgnoringBatteryOptimizations() = powerManager.isIgnoringBatteryOptimizations(packageName)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that FlutterActivity attaches to the cached engine with
        // this ID instead of creating a new one.
        intent.putExtra("cached_engine_id", "gpsauge_mobile")
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        logNothing()
        app = application as MobileApp
        app.initFlutter()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Missing keys default to 0; a stored 1 keeps the requirement active, and 2 or more
        // disables it.
        backgroundTrackingDisabled = preferences.getInt("no_background_tracking", 0) >= 2
        batteryOptimizationDisabled = preferences.getInt("no_battery_optimization", 0) >= 2
        notificationsDisabled = preferences.getInt("disable_notifications", 0) >= 2
        bluetoothDisabled = preferences.getInt("disable_bluetooth", 0) >= 2

        super.onCreate(savedInstanceState)
        // Runs after the lateinit managers are assigned, because its callback reads them.
        startTrackingIfPermitted()
    }

    override fun onNewIntent(intent: Intent) {
        // The and-mask isolates FLAG_ACTIVITY_BROUGHT_TO_FRONT, so only ACTION_MAIN intents that
        // lack that bit are forwarded, whatever other flags they carry.
        if (Intent.ACTION_MAIN == intent.action && intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            logDebug("Home Pressed already in app")
            app.flutter.notifyHomeButtonPressed() }
        super.onNewIntent(intent)
    }

    override fun onResume() {
        logNothing()
        super.onResume()
    }
}
