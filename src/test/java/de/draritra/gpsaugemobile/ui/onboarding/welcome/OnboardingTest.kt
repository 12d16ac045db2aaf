/*
 * Walks WelcomeActivity's onboarding under Robolectric for several device types and starting
 * states. It clicks through the step fragments in the R.id.fragment container and acts for the
 * system: permission answers go through PermissionHelperActivity, system screens return results
 * through the activity shadow, and GPS, Bluetooth, battery and feature state are set on service
 * shadows. Each test ends by checking what onboarding starts next, such as login, pairing, the
 * Flutter screen or a service. Stored settings are read on a worker thread, so every action is
 * followed by settle, which mixes real sleeps with advancing looper time. CustomerTabApp prepares
 * the tab model before its own onCreate.
 */
package de.draritra.gpsaugemobile.ui.onboarding.welcome

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.config.MobileApp
import app.config.SettingsKeys
import app.config.TabDevice
import app.model2.DeviceType
import app.onboarding.BackgroundPermissionFragment
import app.onboarding.BatteryOptimizationFragment
import app.onboarding.BluetoothPermissionFragment
import app.onboarding.EnableBluetoothFragment
import app.onboarding.EnableLocationFragment
import app.onboarding.ExtendedDeviceSearchFragment
import app.onboarding.NotificationPermissionFragment
import app.onboarding.ObdCableFragment
import app.onboarding.ObdConnectFragment
import app.onboarding.ObdInitializeFragment
import app.onboarding.PermissionFragment
import app.onboarding.WelcomeFragment
import app.sim.SimType
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.service.location.LocationService_
import de.draritra.gpsaugemobile.ui.MainFlutterActivity
import de.draritra.gpsaugemobile.ui.NormalFlutterActivity
import de.draritra.gpsaugemobile.ui.onboarding.login.LoginActivity
import de.draritra.gpsaugemobile.ui.onboarding.paridevice.PairDeviceActivity
import de.draritra.gpsaugemobile.ui.onboarding.welcome.fragments.SelectDeviceTypeFragment
import de.draritra.gpsaugemobile.ui.utils.PermissionHelperActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

/**
 * Clears TabDevice's static cachedTabDevice by reflection, with null as the receiver because the
 * field is static. No cached value then carries over into the next app start or test.
 */
private fun forgetTabDevice() =
    TabDevice::class.java.getDeclaredField("cachedTabDevice").apply { isAccessible = true }.set(null, null)

/** The app started on the tab model whose stored tab type offers every shortcut. */
class CustomerTabApp : MobileApp() {
    // The model is set, the cache cleared and tabType written before super.onCreate, so the
    // application's start-up already sees them. commit() writes the value synchronously.
    override fun onCreate() {
        ShadowBuild.setModel("GPSauge TAB")
        forgetTabDevice()
        getSharedPreferences("gpsauge_tab_persistent_values", MODE_PRIVATE).edit()
            .putString("tabType", SimType.CUSTOMER_DEVICE.getTypeName()).commit()
        super.onCreate()
    }
}

/**
 * The onboarding screens as the launcher opens them for a new install: WelcomeActivity walks the
 * steps of the chosen device type and opens login (app tracking) or pairing (extenders) at the end.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * A getter rather than a stored value, so it always returns the current test's application,
     * including CustomerTabApp.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MobileApp
    private lateinit var controller: ActivityController<WelcomeActivity>
    /**
     * Read through the controller, so it is valid only after open.
     */
    private val activity get() = controller.get()
    private val adapter get() = (app.getSystemService(BluetoothManager::class.java)).adapter

    /** Lets the storage task (worker thread) and the fragment transactions (main looper) finish. */
    private fun settle(rounds: Int = 6) = repeat(rounds) {
        // Each round sleeps 15 ms of real time so the worker can progress, then advances looper
        // time by 100 ms. The default 6 rounds give 90 ms of sleep and 600 ms of looper time.
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun open(intent: Intent = Intent(app, WelcomeActivity::class.java)) {
        // setup() runs the activity up to resumed; the 30 settle rounds that follow give 450 ms of
        // sleep and 3 s of looper time before the first step is checked.
        controller = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup()
        // the stored settings are read on a worker thread first
        settle(30)
    }

    /**
     * The !! fails when no step fragment is shown, for example after the activity has moved on.
     */
    private fun step(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment)!!

    /**
     * On failure the message names both the fragment shown and the one expected.
     */
    private inline fun <reified T : Fragment> at() =
        assertTrue("at ${step().javaClass.simpleName}, expected ${T::class.simpleName}", step() is T)

    private fun click(id: Int) {
        // The view is searched only inside the current step, so an id in another fragment is never
        // clicked.
        step().requireView().findViewById<View>(id).performClick()
        settle()
    }

    /** The next activity started, past the system permission dialogs the helper activity opened. */
    private fun nextStarted(): Intent = generateSequence { shadowOf(app).nextStartedActivity }
        .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /**
     * Drains every queued service start, so a later call sees only newer ones.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Answers the runtime permission request the current step started through the helper activity. */
    private fun answer(grant: Boolean) {
        // The next start must be the helper activity; nextStarted already skipped the permission
        // dialog intents.
        val intent = nextStarted()
        assertEquals(PermissionHelperActivity::class.java.name, intent.component!!.className)
        // The activity is only created, which makes it issue its permission request; the shadow
        // records that request as the last one.
        val helper = Robolectric.buildActivity(PermissionHelperActivity::class.java, intent).create().get()
        val asked = shadowOf(helper).lastRequestedPermission
        // Granted in the shadow first, so later permission checks agree with the result delivered
        // below.
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every permission in the request gets the same result.
        helper.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
        settle()
    }

    /** The system screen the step started returns with [resultCode]. */
    private fun systemScreen(action: String, resultCode: Int = Activity.RESULT_OK) {
        val intent = nextStarted()
        assertEquals(action, intent.action)
        // Delivers the result to WelcomeActivity as if the screen started with that intent had
        // returned.
        shadowOf(activity).receiveResult(intent, resultCode, null)
        settle()
    }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        settle()
    }

    /**
     * Grants every permission any step here asks for, so permission steps are passed over.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
        ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE)

    private fun gps(on: Boolean) = shadowOf(app.getSystemService(LocationManager::class.java))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    private fun ignoreBatteryOptimization() = shadowOf(app.getSystemService(PowerManager::class.java))
        .setIgnoringBatteryOptimizations(app.packageName, true)

    /**
     * GPS is on for every test unless the test turns it off.
     */
    @Before
    fun locationOn() = gps(true)

    /**
     * Clears the tab cache after each test, so a tab setup does not leak into the next test.
     */
    @After
    fun forgetModel() = forgetTabDevice()

    @Test
    fun appTrackingWalksEveryStepAndOpensLogin() {
        // the launcher finds nothing granted and hands over to onboarding
        Robolectric.buildActivity(MainFlutterActivity::class.java).setup()
        settle()
        // With nothing granted, the launcher started WelcomeActivity, and that same intent is used
        // to open it.
        val launch = nextStarted()
        assertEquals(WelcomeActivity::class.java.name, launch.component!!.className)
        // GPS is turned off only at this point, so the location step is shown rather than skipped.
        gps(false)
        open(launch)
        at<SelectDeviceTypeFragment>()

        click(R.id.typeAppButton)
        at<WelcomeFragment>()
        click(R.id.welcomeNextButton)
        at<EnableLocationFragment>()
        click(R.id.enableLocationButton)
        // The button opens the location settings, and no result is delivered back from them.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().action)
        // the provider broadcast moves on by itself
        gps(true)
        // A provider broadcast, not an activity result, moves the step on once GPS is on.
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        settle()
        at<PermissionFragment>()
        click(R.id.grantLocationPermissionButton)
        answer(true)
        // background refused: "only while in use" tracks in the foreground and moves on
        at<BackgroundPermissionFragment>()
        click(R.id.limitedAccessButton)
        // The limited-access choice is confirmed in a dialog, and its negative answer stores
        // no_background_tracking as 1.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("no_background_tracking", 0))
        at<BatteryOptimizationFragment>()
        click(R.id.requestIgnoreButton)
        // Set before the result returns, so the step sees battery optimisation as ignored.
        ignoreBatteryOptimization()
        systemScreen(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        at<NotificationPermissionFragment>()
        click(R.id.grantPermissionButton)
        answer(true)
        at<BluetoothPermissionFragment>()
        click(R.id.grantPermissionButton)
        answer(true)
        at<EnableBluetoothFragment>()
        // the indicator dot follows the last step (index 12 of 13 pages)
        assertEquals(12, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        click(R.id.enableBluetoothButton)
        // Enabled before the request's result returns, so the last step ends onboarding.
        shadowOf(adapter).setEnabled(true)
        systemScreen(BluetoothAdapter.ACTION_REQUEST_ENABLE)

        // Login starts after the last app-tracking step, and WelcomeActivity finishes.
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun obdWalksItsStepsWithBleTagsAndOpensPairing() {
        grantAll()
        shadowOf(adapter).setEnabled(true)
        // Without Bluetooth LE the hardware types are refused. Permissions and Bluetooth are
        // already granted and on, so the later permission steps are skipped.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        open()
        // without Bluetooth LE the hardware types are dimmed and explain why
        assertEquals(0.3f, step().requireView().findViewById<View>(R.id.typeObdButton).alpha)
        click(R.id.typeObdButton)
        at<SelectDeviceTypeFragment>()
        // The refusal shows a dialog and keeps the type step in place.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // With the feature now present, the activity is paused and resumed before the type is
        // tapped again.
        controller.pause().resume()

        click(R.id.typeObdButton)
        at<WelcomeFragment>()
        click(R.id.welcomeNextButton)
        at<ObdConnectFragment>()
        click(R.id.nextButton)
        at<ObdCableFragment>()
        click(R.id.nextButton)
        at<ObdInitializeFragment>()
        click(R.id.nextButton)
        at<ExtendedDeviceSearchFragment>()
        // Turning BLE tags on brings in the battery step, because battery optimisation is not
        // ignored in this test.
        click(R.id.enableFeatureButton)
        // BLE tags need the battery step; keeping the optimisation is the code's way past it
        at<BatteryOptimizationFragment>()
        click(R.id.showDialogButton)
        // The negative answer keeps battery optimisation on, and onboarding still moves on to
        // pairing.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)

        val pairing = nextStarted()
        assertEquals(PairDeviceActivity::class.java.name, pairing.component!!.className)
        // The pairing intent carries the OBD type ordinal and BLE tags turned on.
        assertEquals(DeviceType.GPSAUGE_OBD.ordinal, pairing.getIntExtra("device_type", -1))
        assertEquals(true, pairing.getBooleanExtra("feature_ble_tags", false))
    }

    @Test
    fun mi6SkipsObdStepsAndRefusedLocationLeadsToSettings() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        open()
        // The MI6 type goes from welcome straight to the BLE tags step, skipping the OBD steps.
        click(R.id.typeMi6Button)
        click(R.id.welcomeNextButton)
        at<ExtendedDeviceSearchFragment>()
        // BLE tags are turned off. Location is not granted in this test, so the location
        // permission step follows.
        click(R.id.disableFeatureButton)
        at<PermissionFragment>()
        // plain BLE explains why location is needed for Bluetooth
        assertEquals(app.getString(R.string.permission_description_ble),
            step().requireView().findViewById<TextView>(R.id.locationPermissionDescriptionTextView).text.toString())
        click(R.id.grantLocationPermissionButton)
        answer(false)
        // permanently refused: the background step offers only the app settings
        at<BackgroundPermissionFragment>()
        val grant = step().requireView().findViewById<TextView>(R.id.grantBackgroundButton)
        assertEquals(app.getString(R.string.background_button_go_to_settings), grant.text.toString())
        // The limited-access choice is hidden, which leaves only the settings button.
        assertEquals(View.GONE, step().requireView().findViewById<View>(R.id.limitedAccessButton).visibility)
        grant.performClick()
        val settings = nextStarted()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The details settings screen opens for this app's own package.
        assertEquals(Uri.parse("package:${app.packageName}"), settings.data)
    }

    @Test
    fun appTrackingOptsOutOfNotificationsAndBluetooth() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // Location and battery are already settled, so after welcome the first step shown is
        // notifications.
        ignoreBatteryOptimization()
        open()
        click(R.id.typeAppButton)
        click(R.id.welcomeNextButton)
        at<NotificationPermissionFragment>()
        // refused within 300 ms (the system no longer asks): the app settings open instead
        step().requireView().findViewById<View>(R.id.grantPermissionButton).performClick()
        // The answer follows the bare click with no settle in between. click() would first advance
        // the looper 600 ms, past the 300 ms window, and the refusal would then not count as
        // immediate.
        answer(false)
        // The immediate refusal opens the app's details settings and relabels the button as a link
        // to settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        assertEquals(app.getString(R.string.background_button_go_to_settings),
            step().requireView().findViewById<TextView>(R.id.grantPermissionButton).text.toString())
        click(R.id.disableNotifications)
        // Opting out is confirmed with the dialog's negative button.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        at<BluetoothPermissionFragment>()
        click(R.id.disableButton)
        // The Bluetooth opt-out is confirmed the same way, which ends onboarding at login.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)

        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Both opt-outs are stored as 1 in the default preferences.
        assertEquals(1, prefs.getInt("disable_notifications", 0))
        assertEquals(1, prefs.getInt("disable_bluetooth", 0))
    }

    @Test
    fun everythingGrantedWithDeviceSkipsOnboarding() {
        grantAll()
        shadowOf(adapter).setEnabled(true)
        ignoreBatteryOptimization()
        // A stored device id marks the app as already registered.
        app.serviceLocator.settings.head().getAuthentication().setDeviceId(4711)
        open()
        // No step is shown: the Flutter screen opens at once on the cached engine.
        val flutter = nextStarted()
        assertEquals(NormalFlutterActivity::class.java.name, flutter.component!!.className)
        assertEquals("gpsauge_mobile", flutter.getStringExtra("cached_engine_id"))
        assertTrue(activity.isFinishing)
        // tracking already set up: the location service is started again
        assertTrue(startedServices().any { it.component!!.className == LocationService_::class.java.name })
    }

    @Test
    fun restoresDeviceSwitchAndHandsOnNotificationTaps() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE)
        shadowOf(adapter).setEnabled(true)
        // A stored MI6_V2 mode with BLE tags off is read as a device switch that is still in
        // progress.
        app.getSharedPreferences(SettingsKeys.deviceSwitchPrefsName, 0).edit()
            .putString(SettingsKeys.appModeKey, DeviceType.GPSAUGE_MI6_V2.resolveName)
            .putBoolean(SettingsKeys.bleTagsKey, false).commit()
        val taps = mutableListOf<MethodCall>()
        // Replaces the notification channel handler on the cached engine to record what onboarding
        // forwards. No result is sent back to the caller.
        FlutterEngineCache.getInstance().get("gpsauge_mobile")!!.dartExecutor
            .setDartMethodCallHandler("awesome_notifications") { call, _ -> taps += call }

        // The notification action arrives as the launching intent, with an id extra.
        open(Intent(app, WelcomeActivity::class.java).setAction("SELECT_NOTIFICATION").putExtra("id", 7))
        assertEquals(1, taps.size)
        assertEquals("SELECT_NOTIFICATION", (taps[0].arguments as Map<*, *>)["action"])
        assertEquals(true, (taps[0].arguments as Map<*, *>)["fromLastIntent"])

        // the stored MI6 variant resumes as its base type, past the type, welcome and BLE tags screens
        at<PermissionFragment>()
        // Location is not granted, so this step is where the resumed flow stops.
        click(R.id.grantLocationPermissionButton)
        answer(true)
        val pairing = nextStarted()
        assertEquals(PairDeviceActivity::class.java.name, pairing.component!!.className)
        // The MI6_V2 variant is resumed and paired as GPSAUGE_MI6_BLE.
        assertEquals(DeviceType.GPSAUGE_MI6_BLE.ordinal, pairing.getIntExtra("device_type", -1))
        // The default here is true, so reading false shows the stored false was passed on.
        assertEquals(false, pairing.getBooleanExtra("feature_ble_tags", true))

        // A new intent sent to the running activity is forwarded too, marked as not from the last
        // intent.
        controller.newIntent(Intent("ACTION_NOTIFICATION_DISMISS"))
        assertEquals(2, taps.size)
        assertEquals(false, (taps[1].arguments as Map<*, *>)["fromLastIntent"])
    }

    @Test
    fun deepLinkStoresTokenForLogin() {
        // only links of the login host open the app
        fun handlers(url: String) = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE), PackageManager.MATCH_DEFAULT_ONLY).map { it.activityInfo.name }
        // A browsable view intent for the welcome link with a token resolves to exactly one
        // handler, WelcomeUrlActivity_.
        assertEquals(listOf(WelcomeUrlActivity_::class.java.name), handlers("https://apps.tracker.example/welcome?token=abc.def"))
        assertTrue(handlers("https://en.wikipedia.org/wiki/Global_Positioning_System").isEmpty())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.tracker.example/welcome?token=abc.def"))
        val url = Robolectric.buildActivity(WelcomeUrlActivity_::class.java, link).setup().get()
        // The token query parameter is stored unchanged under auth_token, where the login screen
        // reads it.
        assertEquals("abc.def", PreferenceManager.getDefaultSharedPreferences(app).getString("auth_token", null))
        val next = nextStarted()
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        // It starts WelcomeActivity in a new task and then finishes itself.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(url.isFinishing)

        // without a token nothing is stored or opened
        Robolectric.buildActivity(WelcomeUrlActivity_::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.tracker.example/"))).setup()
        // A link without a token starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    @Config(application = CustomerTabApp::class)
    fun tabShortcutsOpenSystemScreens() {
        // A launcher activity is registered in the system settings package, so the settings
        // shortcut resolves to that component.
        val settingsApp = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settingsApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(settingsApp,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        open()
        val type = step().requireView()
        // On the tab model with the customer tab type, all four shortcuts are visible.
        for (id in listOf(R.id.wifiSettingsIcon, R.id.mobileSettingsIcon, R.id.settingsIcon, R.id.updateIcon))
            assertEquals(View.VISIBLE, type.findViewById<View>(id).visibility)

        click(R.id.wifiSettingsIcon)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().action)
        click(R.id.mobileSettingsIcon)
        assertEquals(Settings.ACTION_NETWORK_OPERATOR_SETTINGS, nextStarted().action)
        click(R.id.settingsIcon)
        assertEquals(settingsApp, nextStarted().component)
        // Drains the earlier service starts, so single() below sees only the start made by the
        // update shortcut.
        startedServices()
        click(R.id.updateIcon)
        // The update shortcut starts exactly one service.
        val update = startedServices().single()
        assertEquals("de.draritra.tabadmin.UpdateService", update.component!!.className)
        // The start asks for an immediate update, and a dialog is shown.
        assertTrue(update.getBooleanExtra("update_now", false))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
