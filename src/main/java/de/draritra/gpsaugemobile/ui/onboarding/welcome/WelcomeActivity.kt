/*
 * Runs the onboarding flow that sits before the main app and decides when to leave it for login,
 * device pairing or the Flutter screen. onCreate reads the skip counters, gets the system
 * services, registers for GPS and Bluetooth state broadcasts and loads the stored settings in the
 * background, so a user who already meets every requirement goes straight on. After that,
 * checkProgress drives the flow: getCurrentStep returns the first requirement still unmet,
 * showStepFragment displays it, and SETUP_COMPLETE ends in launchTarget. Step fragments report
 * back through the OnboardingHost methods, which change the shared flag fields and usually call
 * checkProgress again.
 */
package de.draritra.gpsaugemobile.ui.onboarding.welcome

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.config.MobileApp
import app.config.SettingsKeys
import app.config.TabDevice
import app.model2.DeviceType
import app.ui2.DpConverter
import app.util.hasAllBluetoothPermissions
import app.util.hasBluetoothScanAndConnect
import app.util.hasLocationPermissions
import app.util.hasPermission
import app.util.incrementInt
import app.util.isBluetoothScanningSupported
import app.util.isPermissionPermanentlyDenied
import app.util.logDebug
import app.util.logError
import app.util.logNothing
import app.util.setTabletLandscapeOrientation
import app.viewbinding.ActivityWelcomeBinding
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.service.location.LocationService_
import de.draritra.gpsaugemobile.ui.MainFlutterActivity
import de.draritra.gpsaugemobile.ui.NormalFlutterActivity
import de.draritra.gpsaugemobile.ui.onboarding.login.LoginActivity
import de.draritra.gpsaugemobile.ui.onboarding.paridevice.PairDeviceActivity
import io.flutter.embedding.android.FlutterActivity
import me.carda.awesome_notifications.core.broadcasters.receivers.NotificationActionReceiver
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi
import onboarding.OnboardingHost
import onboarding.OnboardingStep
import welcome.StepAdapter

/**
 * All onboarding state lives in the fields below and is re-checked each time checkProgress runs;
 * nothing else keeps track of which steps are done.
 */
class WelcomeActivity : AppCompatActivity(), OnboardingHost {
    private lateinit var binding: ActivityWelcomeBinding
    private var locationReceiver: LocationStateReceiver? = null
    /**
     * Set by launchTarget once a target activity is started, so checkProgress does not launch a
     * second time; the local variable of the same name in startLocationCheck shadows it.
     */
    private var started = false
    /**
     * checkProgress does nothing until this is true; requestPermissions sets it, and so does a
     * device type restored in onResume.
     */
    private var appTrackingSelected = false
    private lateinit var app: MobileApp
    private var deviceType: DeviceType? = null
    private var locationManager: LocationManager? = null
    private var powerManager: PowerManager? = null
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var notificationsDisabled = false
    private var bluetoothDisabled = false
    private var noBackgroundTracking = false
    private var noBatteryOptimization = false
    /**
     * The three OBD flags matter only when deviceType is GPSAUGE_OBD; onResume and
     * startLocationCheck set all three to true to bypass the OBD steps.
     */
    private var obdConnected: Boolean = false
    private var obdCableConnected: Boolean = false
    private var obdInitialized: Boolean = false
    /**
     * Has three states: null means the BLE tag question was never answered, and getCurrentStep
     * then shows EXTENDED_DEVICE_SEARCH_BLE_TAGS to non-app-tracking devices that support
     * scanning.
     */
    private var bleTagsEnabled: Boolean? = null
    /**
     * Changed only by showStep; showStepFragment compares against it and uses its index to pick
     * the slide direction and the permission fallback.
     */
    private var currentStep = OnboardingStep.TYPE

    override fun onCreate(savedInstanceState: Bundle?) {
        logNothing()
        super.onCreate(savedInstanceState)
        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Each skip method raises its counter and sets its flag at once, but after a restart a
        // flag holds only when the counter is at least 2. For example, one earlier skip leaves
        // count 1, which reads as false, so the step appears again.
        noBackgroundTracking = sharedPreferences.getInt("no_background_tracking", 0) >= 2
        noBatteryOptimization = sharedPreferences.getInt("no_battery_optimization", 0) >= 2
        notificationsDisabled = sharedPreferences.getInt("disable_notifications", 0) >= 2
        bluetoothDisabled = sharedPreferences.getInt("disable_bluetooth", 0) >= 2
        app = this.getApplication() as MobileApp
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
        setTabletLandscapeOrientation()
        // One page per indexed step (TYPE..ENABLE_BLUETOOTH, indices 0..12), so showStep can move
        // the indicator to every step.
        binding.pager.adapter = StepAdapter(OnboardingStep.ENABLE_BLUETOOTH.index + 1)
        // Deferred through post, so the button widths are set after the content view has children.
        adjustLayoutWidths()
        // true marks the intent that launched the activity, in contrast to intents delivered later
        // to onNewIntent.
        handleIntentAction(intent, true)
        // Every broadcast to this receiver triggers checkProgress, so turning GPS or Bluetooth on
        // or off moves the flow on without any user input; onDestroy unregisters it.
        locationReceiver = LocationStateReceiver(this)
        val intentFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)

        intentFilter.addAction(Intent.ACTION_PROVIDER_CHANGED)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        registerReceiver(locationReceiver, intentFilter)
        startLocationCheck()
    }

    override fun onDestroy() {
        locationReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }


    private fun startLocationCheck() {
        // settings.head() runs off the main thread; successUi returns the result on the UI thread,
        // where fragments and activities can be started.
        task {
            app.serviceLocator.settings.head()
        } successUi { storage ->
            // A choice that onResume restored from the device-switch prefs is kept.
            this.bleTagsEnabled = this.bleTagsEnabled ?: storage.getConfig().ble.extendedDeviceEnabled
            val deviceType = storage.getAuthentication().getDeviceType()
            val isDevice = deviceType.isDevice
            // Because && binds tighter than ||, non-device types always pass; device types need
            // every Bluetooth permission.
            val hasBluetoothPermissions = isDevice && hasAllBluetoothPermissions() || !isDevice
            // Passes when access is not granted, when scan and connect are granted, or when
            // Bluetooth was declined.
            val hasBleScanAndConnectPermissions =
                ((!storage.isAccessGranted() || hasBluetoothScanAndConnect()) || bluetoothDisabled)

            val locationManager = locationManager
            var started = false
            // This is the fast path, which launches only when every requirement getCurrentStep
            // would check is already met. Battery and background location are not needed when
            // skipped, or when the type is not app tracking and BLE tags are not on; background
            // location is also not needed before Android Q.
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                (isBatteryOptimizationIgnored || noBatteryOptimization || (!deviceType.isAppTracking && bleTagsEnabled != true)) &&
                (hasPostNotificationPermission || notificationsDisabled) &&
                hasBluetoothPermissions &&
                hasBleScanAndConnectPermissions &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) ||
                        noBackgroundTracking || ((!deviceType.isAppTracking && bleTagsEnabled != true)))
            ) {
                // With skippable true, launchTarget returns without launching when no device ID is
                // stored, but the local flag below is still set.
                launchTarget(true)
                started = true
            }


            // A nonzero tracking status starts LocationService, as a foreground service on Android
            // O and later.
            if (storage.getAuthentication().trackingStatus() != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(LocationService_.newIntentBuilder(this).get())
                } else {
                    startService(LocationService_.newIntentBuilder(this).get())
                }
                // If nothing was launched, the OBD steps are marked done and the stored device
                // type is applied, which shows WELCOME; appTrackingSelected stays unchanged, so
                // checkProgress still waits for requestPermissions.
                if (!started) {
                    obdConnected = true
                    obdCableConnected = true
                    obdInitialized = true
                    setDeviceType(storage.getAuthentication().getDeviceType())
                }
            }

        }
    }


    /**
     * Forwards notification taps to the awesome_notifications receiver by reflection. The method
     * is static, so invoke gets a null receiver; Boolean::class.java is the primitive boolean, and
     * it has to match the Java signature. Any lookup or invocation failure is logged and not
     * rethrown.
     */
    private fun handleIntentAction(intent: Intent?, fromLastIntent: Boolean) {
        logNothing()
        if (intent == null) return
        val action = intent.action ?: return
        // Only the exact action SELECT_NOTIFICATION and actions starting with ACTION_NOTIFICATION
        // are forwarded; all other actions are ignored.
        val selectNotification = "SELECT_NOTIFICATION" == action
        val notificationAction = action.startsWith("ACTION_NOTIFICATION")
        if (selectNotification || notificationAction) {
            logDebug("receiveActionIntent $action $fromLastIntent")
            try {
                val clazz = NotificationActionReceiver::class.java
                val methodName = "receiveActionIntent"
                val method = clazz.getMethod(
                    methodName,
                    Context::class.java,
                    Intent::class.java,
                    Boolean::class.java
                )
                method.invoke(null, this, intent, fromLastIntent)
            } catch (e: Exception) {
                logError("Error invoking NotificationActionReceiver", e)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        logNothing()
        super.onNewIntent(intent)
        handleIntentAction(intent, false)
    }

    /**
     * The device-switch prefs are read only on the first resume of this instance, so later resumes
     * do not undo choices the user made since then.
     */
    private var firstResume = true
    override fun onResume() {
        logNothing()
        super.onResume()

        if (firstResume) {
            firstResume = false
            val prefs =
                getSharedPreferences(SettingsKeys.deviceSwitchPrefsName, 0)
            // An app mode that resolves to a DeviceType applies its base type and opens every
            // gate, so the flow goes straight to the permission steps; a name that does not
            // resolve changes nothing.
            if (prefs.contains(SettingsKeys.appModeKey)) {
                val value = prefs.getString(SettingsKeys.appModeKey, "")
                val deviceType = DeviceType.fromResolveName(value ?: "")
                if (deviceType != null) {
                    setDeviceType(deviceType.baseType)
                    appTrackingSelected = true
                    obdCableConnected = true
                    obdConnected = true
                    obdInitialized = true
                }
            }

            // The contains check means the false default is never used; a stored value overrides
            // any earlier answer, and startLocationCheck keeps it.
            if (prefs.contains(SettingsKeys.bleTagsKey)) {
                bleTagsEnabled =
                    prefs.getBoolean(SettingsKeys.bleTagsKey, false)
            }
        }
        // Runs on every resume, so coming back from system settings or a permission dialog
        // re-checks the requirements.
        checkProgress()
    }

    /**
     * Holds a strong reference to the activity and ignores the intent's action.
     */
    class LocationStateReceiver(private val activity: WelcomeActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            activity.checkProgress()
        }
    }

    companion object {
        /**
         * Expects the first child of content to be a ViewGroup whose children use
         * LinearLayout.LayoutParams, otherwise the casts throw. It makes each child non-clickable
         * and non-focusable and gives it the width returned by DpConverter(16.0f).toPx(activity).
         */
        private fun adjustButtonWidths(activity: WelcomeActivity) {
            val dpConverter = DpConverter(16.0f)
            val container = activity.binding.content
            val child = container.getChildAt(0)
            val parentTable = child as ViewGroup
            val count = parentTable.childCount
            var i = 0
            while (i < count) {
                val obj = parentTable.getChildAt(i)
                obj.isClickable = false
                obj.isFocusable = false
                val layoutParams =
                    obj.layoutParams as LinearLayout.LayoutParams
                layoutParams.width =
                    dpConverter.toPx(activity).toInt()
                obj.layoutParams = layoutParams
                obj.requestLayout()
                i++
            }
            activity.binding.content.requestLayout()
        }

        /**
         * Finishes straight away; the 50 ms delay comes from the postDelayed call in launchTarget.
         */
        private fun finishAfterDelay(activity: WelcomeActivity) {
            activity.finish()
        }
    }


    private fun adjustLayoutWidths() {
        binding.content.post { Companion.adjustButtonWidths(this) }
    }

    /**
     * Below API 33, posting notifications needs no runtime permission, so it counts as granted.
     */
    private val hasPostNotificationPermission: Boolean
        get() {
            return if (Build.VERSION.SDK_INT >= 33) hasPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) else true
        }

    /**
     * skippable is true on the fast path and false from checkProgress. With no device ID, the fast
     * path returns without setting started. Otherwise the target is LoginActivity for
     * APP_TRACKING, PairDeviceActivity for any other type, or the Flutter screen when an ID
     * exists.
     */
    private fun launchTarget(skippable: Boolean) {
        var intent: Intent

        // settings.head() is called synchronously here, on the thread that called launchTarget.
        val deviceId =
            app.serviceLocator.settings.head().getAuthentication().getDeviceId()

        if (deviceId == 0 && skippable) {
            logDebug("No Device ID")
            return
        }
        started = true

        if (deviceId == 0) {
            if (deviceType == DeviceType.APP_TRACKING) {
                intent = Intent(this, LoginActivity::class.java)
            } else {
                intent = Intent(this, PairDeviceActivity::class.java)
                intent.putExtra(
                    "device_type",
                    deviceType?.ordinal ?: 0
                )
                intent.putExtra(
                    "feature_ble_tags",
                    bleTagsEnabled ?: false
                )
            }
        } else {

            if (!skippable) {
                app.initFlutter()
            }

            logDebug("START FLUTTER $deviceId")

            // All step fragments are removed before leaving; commitAllowingStateLoss lets this
            // commit even after the state has been saved.
            this.app.flutter.notifyRefresh()
            if (supportFragmentManager.fragments.isNotEmpty()) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setReorderingAllowed(true)
                for (item in supportFragmentManager.fragments) {
                    transaction.remove(item)
                }
                transaction.commitAllowingStateLoss()
            }
            // Both branches use the cached engine "gpsauge_mobile". Tablets get
            // MainFlutterActivity and other devices NormalFlutterActivity, and REORDER_TO_FRONT
            // brings an existing instance to the front.
            intent = if (TabDevice.isTabDevice()) {
                val builder = FlutterActivity.CachedEngineIntentBuilder(
                    MainFlutterActivity::class.java,
                    "gpsauge_mobile"
                )
                builder.build(this)
            } else {
                val builder = FlutterActivity.CachedEngineIntentBuilder(
                    NormalFlutterActivity::class.java,
                    "gpsauge_mobile"
                )
                builder.build(this)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }

        startActivity(intent)
        // The fast path finishes at once; the checkProgress path finishes 50 ms later through the
        // main looper.
        if (skippable) {
            finish()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                finishAfterDelay(this)
            }, 50L)
        }
    }


    private fun showStepFragment(step: OnboardingStep) {
        // Does nothing for the step that showStep last reported, or for steps without a
        // fragmentFactory.
        if (currentStep != step) {
            val createFragment = step.fragmentFactory
            if (createFragment != null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setReorderingAllowed(true)
                val enterAnim: Int
                val exitAnim: Int
                // Equal or higher indices slide in from the right; for example, going from TYPE
                // (0) to ENABLE_BLUETOOTH (12) enters from the right.
                if (step.index >= currentStep.index) {
                    enterAnim = R.anim.enter_from_right
                    exitAnim = R.anim.exit_to_left
                } else {
                    enterAnim = R.anim.enter_from_left
                    exitAnim = R.anim.exit_to_right
                }
                transaction.setCustomAnimations(enterAnim, exitAnim)
                transaction.replace(R.id.fragment, createFragment())
                transaction.commitAllowingStateLoss()
            }
        }
    }

    val isBatteryOptimizationIgnored: Boolean
        get() {
            return powerManager?.isIgnoringBatteryOptimizations(this.packageName) == true
        }

    /**
     * Checks run in a fixed order and the first unmet one is returned: OBD steps, the BLE tag
     * question, GPS off, location permissions, background location, battery, notifications, the
     * app-tracking shortcut, Bluetooth permission and an enabled adapter.
     */
    override fun getCurrentStep(fromPermissionResponse: Boolean): OnboardingStep {
        if(deviceType == DeviceType.GPSAUGE_OBD) {
            if(!obdConnected) {
                return OnboardingStep.OBD_CONNECT
            }

            if(!obdCableConnected) {
                return OnboardingStep.OBD_CABLE
            }

            if(!obdInitialized) {
                return OnboardingStep.OBD_INITIALIZE
            }
        }

        if(deviceType != DeviceType.APP_TRACKING && bleTagsEnabled == null && isBluetoothScanningSupported()) {
            return OnboardingStep.EXTENDED_DEVICE_SEARCH_BLE_TAGS
        }

        // When the GPS provider is off, every later check is skipped and LOCATION_OFF is returned.
        if (locationManager != null && locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!hasLocationPermissions()) {
                logDebug("Doesnt have all location permissions")
                // On Q and later, when both foreground permissions are granted, this branch is
                // skipped and only the background check below applies.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    logDebug("Is Missing some permissions")
                    // PERMISSION is shown on the first pass, before the flow has gone beyond
                    // PERMISSION, or while neither permission is permanently denied. For example,
                    // after a permission response in which coarse location was permanently denied,
                    // BACKGROUND is returned.
                    return if (((!fromPermissionResponse) && currentStep.index <= OnboardingStep.PERMISSION.index) || (!isPermissionPermanentlyDenied(Manifest.permission.ACCESS_COARSE_LOCATION) && !isPermissionPermanentlyDenied(Manifest.permission.ACCESS_FINE_LOCATION))) {
                        logDebug("Should show Permission")
                        OnboardingStep.PERMISSION
                    } else {
                        logDebug("Should show Background")
                        OnboardingStep.BACKGROUND
                    }
                }
                // Background location is requested only for app tracking or BLE tags, and only if
                // the user has not skipped it.
                if (!noBackgroundTracking) {
                    val type = deviceType
                    if (type != null && type.isAppTracking || usesBleTags()) {
                        logDebug("We need background")
                        return OnboardingStep.BACKGROUND
                    }
                }
            }
            // Battery optimization follows the same rule: only app tracking or BLE tags need it,
            // and skipping it removes the step.
            if (!isBatteryOptimizationIgnored && !noBatteryOptimization) {
                val type = deviceType
                if ((type != null && type.isAppTracking) || usesBleTags()) {
                    return OnboardingStep.BATTERY_OPTIMIZATION
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) && !notificationsDisabled
            ) {
                return OnboardingStep.NOTIFICATIONS
            }
            // App tracking completes without the Bluetooth steps when Bluetooth was declined or
            // scanning is unsupported.
            if (deviceType == DeviceType.APP_TRACKING && (bluetoothDisabled || !isBluetoothScanningSupported())) {
                return OnboardingStep.SETUP_COMPLETE
            }

            if(!hasAllBluetoothPermissions() ) {
                return OnboardingStep.BLUETOOTH_PERMISSION
            }

            val adapter = bluetoothAdapter
            // A missing adapter counts as Bluetooth being off.
            return if (adapter != null && adapter.isEnabled) OnboardingStep.SETUP_COMPLETE else OnboardingStep.ENABLE_BLUETOOTH
        }
        return OnboardingStep.LOCATION_OFF
    }

    override fun confirmObdConnected() {
        obdConnected = true
        checkProgress()
    }

    override fun confirmObdInitialized() {
        obdInitialized = true
        checkProgress()
    }

    override fun checkProgress(fromPermissionResponse: Boolean) {
        // Does nothing until a device type is set and the user has confirmed the welcome step.
        if (deviceType != null && appTrackingSelected) {
            val currentStep = getCurrentStep(fromPermissionResponse)
            if (currentStep != OnboardingStep.SETUP_COMPLETE) {
                showStepFragment(currentStep)
                return
            } else if (started) {
                return
            } else {
                launchTarget(false)
                return
            }
        }
    }

    override fun disableBluetooth() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            this
        )
        // Does not call checkProgress; the flow moves on only at the next resume, broadcast or
        // confirm call.
        sharedPreferences.incrementInt("disable_bluetooth")
        bluetoothDisabled = true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun setDeviceType(deviceType: DeviceType) {
        this.deviceType = deviceType

        // Choosing a type always requests the WELCOME fragment; showStepFragment skips it only
        // while WELCOME is the current step.
        this.showStepFragment(OnboardingStep.WELCOME)
    }

    override fun getDeviceType(): DeviceType? {
        return deviceType
    }

    override fun setBleTagsEnabled(enabled: Boolean) {
        // Like the skip methods, this only stores the choice and leaves re-checking to a later
        // checkProgress.
        this.bleTagsEnabled = enabled
    }

    override fun skipBatteryOptimization() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            this
        )
        sharedPreferences.incrementInt("no_battery_optimization")
        noBatteryOptimization = true
    }

    override fun disableNotifications() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            this
        )
        sharedPreferences.incrementInt("disable_notifications")
        notificationsDisabled = true
    }

    override fun skipBackgroundTracking() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            this
        )
        sharedPreferences.incrementInt("no_background_tracking")
        noBackgroundTracking = true
    }

    // ObdCableFragment's Next ends the OBD_CABLE step.
    override fun confirmObdCableConnected() {
        obdCableConnected = true
        checkProgress()
    }

    // WelcomeFragment's Next ends the WELCOME step and lets checkProgress request the permissions.
    override fun requestPermissions() {
        appTrackingSelected = true
        checkProgress()
    }

    override fun showStep(step: OnboardingStep) {
        this.currentStep = step
        // step.index must fall within the pager's 13 pages (0..12).
        binding.pager.setCurrentItem(step.index)
    }

    override fun usesBleTags(): Boolean {
        // BLE tags never apply to APP_TRACKING, and a null answer counts as not enabled.
        return deviceType != DeviceType.APP_TRACKING && bleTagsEnabled == true
    }
}
