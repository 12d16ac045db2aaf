/*
 * Runs the onboarding step where the user picks a device type, reporting OBD, Mi6 BLE or app
 * tracking to onboardingHost.setDeviceType. Each choice button has a click listener that makes the
 * selection and a touch listener that only swaps its pressed or unpressed artwork. The two
 * hardware-backed choices depend on hardwareSupported, which onResume refreshes together with the
 * dimming and the visibility of the Wi-Fi, mobile, Android settings and update icons. Each icon's
 * click handler checks again the same tab-type condition that decided its visibility. The binding
 * lives from onViewCreated to onDestroyView, and every handler reads it null-safely.
 */
package de.draritra.gpsaugemobile.ui.onboarding.welcome.fragments

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.config.MobileApp
import app.config.TabDevice
import app.model2.DeviceType
import app.util.isHardwareSupported
import app.viewbinding.SelectTypeBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class SelectDeviceTypeFragment : StepFragment(
    R.layout.fragment_select_device_type,
    OnboardingStep.TYPE,
) {

    /**
     * Assigned in onViewCreated and cleared in onDestroyView, so no views are held once they are
     * destroyed; touch handlers return false early when it is null.
     */
    private var binding: SelectTypeBinding? = null
    /**
     * Starts false and is recomputed on each onResume, so the OBD and Mi6 clicks follow the result
     * of the latest resume.
     */
    private var hardwareSupported: Boolean = false

    /**
     * Selects OBD only if the latest hardware check passed; otherwise the dialog explains why the
     * dimmed button does nothing.
     */
    private fun onObdClick(@Suppress("UNUSED_PARAMETER") view: View) {
        if (!hardwareSupported) {
            showMissingHardwareDialog()
            return
        }

        onboardingHost?.setDeviceType(DeviceType.GPSAUGE_OBD)
    }

    /**
     * DOWN and MOVE show the pressed image, while UP, CANCEL and any other action restore the
     * normal one. Returning false leaves the event unconsumed, so the view's own handling still
     * runs and the click listener fires.
     */
    private fun onObdTouch(@Suppress("UNUSED_PARAMETER") view: View, event: MotionEvent): Boolean {
        val button = binding?.obdImage ?: return false

        val drawableId = if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            R.drawable.button_obd_selected
        } else {
            R.drawable.button_obd
        }
        button.setImageResource(drawableId)

        return false
    }

    /**
     * Has no hardware check, so app tracking can be selected whatever isHardwareSupported returns.
     */
    private fun onAppTrackingClick(@Suppress("UNUSED_PARAMETER") view: View) {
        onboardingHost?.setDeviceType(DeviceType.APP_TRACKING)
    }

    /**
     * Applies the same hardwareSupported gate as onObdClick.
     */
    private fun onMi6BleClick(@Suppress("UNUSED_PARAMETER") view: View) {
        if (!hardwareSupported) {
            showMissingHardwareDialog()
            return
        }

        onboardingHost?.setDeviceType(DeviceType.GPSAUGE_MI6_BLE)
    }

    /**
     * Mirrors onObdTouch with the Mi6 BLE images.
     */
    private fun onMi6BleTouch(@Suppress("UNUSED_PARAMETER") view: View, event: MotionEvent): Boolean {
        val button = binding?.mi6Image ?: return false

        val drawableId = if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            R.drawable.button_mi6_ble_selected
        } else {
            R.drawable.button_mi6_ble
        }
        button.setImageResource(drawableId)

        return false
    }

    /**
     * The image pair depends on TabDevice.isTabDevice(), matching the unpressed image chosen in
     * onViewCreated, so release restores the same artwork the screen started with.
     */
    private fun onAppTrackingTouch(@Suppress("UNUSED_PARAMETER") view: View, event: MotionEvent): Boolean {
        val button = binding?.appImage ?: return false

        val drawableId = if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            if (TabDevice.isTabDevice()) R.drawable.button_gpsauge_tab_selected else R.drawable.button_app_selected
        } else {
            if (TabDevice.isTabDevice()) R.drawable.button_gpsauge_tab_not_selected else R.drawable.button_app
        }
        button.setImageResource(drawableId)

        return false
    }

    /**
     * Checks hasWifiSettings again at click time, the same condition onResume used for the icon; a
     * null application, locator, service or tab type counts as false and the click is ignored.
     */
    private fun openWifiSettings(@Suppress("UNUSED_PARAMETER") view: View) {
        val showWifiSettings = (activity?.application as? MobileApp)?.serviceLocator?.tabService?.getTabType()?.hasWifiSettings() ?: false
        if (!showWifiSettings) {
            return
        }

        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        // NEW_TASK starts the settings screen in its own task, and EXCLUDE_FROM_RECENTS keeps that
        // task out of the recent apps list.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

        startActivity(intent)
    }

    /**
     * Does nothing off tab devices; otherwise it asks the tab service to start its update service
     * with true and shows a dialog whose OK button only dismisses it.
     */
    private fun requestSystemUpdate(view: View) { 
        if (!TabDevice.isTabDevice()) {
            return
        }
        
        (activity?.application as? MobileApp)?.also {
            it.serviceLocator?.tabService?.startUpdateService(true)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("System Update")
            .setMessage("Update wird angefordert und im Hintergrund installiert.")
            .setPositiveButton(R.string.ok,  null)
            .show()
    }

    /**
     * Follows the same pattern as openWifiSettings, gated on hasMobileSettings and opening the
     * network operator settings.
     */
    private fun openNetworkSettings(view: View) {
        val showNetworkSettings = (activity?.application as? MobileApp)?.serviceLocator?.tabService?.getTabType()?.hasMobileSettings() ?: false
        if (!showNetworkSettings) {
            return
        }

        val intent = Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

        startActivity(intent)
    }

    /**
     * Gated on hasAndroidSettings; it starts the launch intent of the com.android.settings package
     * instead of a Settings action.
     */
    private fun openAppSettings(view: View) {
        val showAppSettings = (activity?.application as? MobileApp)?.serviceLocator?.tabService?.getTabType()?.hasAndroidSettings() ?: false
        if (!showAppSettings) {
            return
        }

        val launchIntent = requireContext().packageManager.getLaunchIntentForPackage("com.android.settings")
        startActivity(launchIntent)
    }

    private fun showMissingHardwareDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.missing_hardware_feature_title)
            .setMessage(R.string.missing_hardware_feature_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Drops the binding once the view hierarchy is gone, so later callbacks see null.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    /**
     * Runs on every resume, so changes to hardware support or tab type are picked up when the user
     * returns from a settings screen.
     */
    override fun onResume() {
        super.onResume()

        val context = requireContext()
        hardwareSupported = isHardwareSupported(context)

        // Unsupported hardware dims both buttons to 0.3 but leaves them clickable, so a tap can
        // still show the missing hardware dialog.
        val alpha = if (hardwareSupported) 1.0f else 0.3f
        binding?.typeObdButton?.alpha = alpha
        binding?.typeMi6Button?.alpha = alpha

        val showWifiSettings = (activity?.application as? MobileApp)?.serviceLocator?.tabService?.getTabType()?.hasWifiSettings() ?: false
        binding?.wifiSettingsIcon?.visibility = if (showWifiSettings) View.VISIBLE else View.GONE

        val showMobileSettings = (activity?.application as? MobileApp)?.serviceLocator?.tabService?.getTabType()?.hasMobileSettings() ?: false
        binding?.mobileSettingsIcon?.visibility = if (showMobileSettings) View.VISIBLE else View.GONE

        val showAppSettings = (activity?.application as? MobileApp)?.serviceLocator?.tabService?.getTabType()?.hasAndroidSettings() ?: false
        binding?.settingsIcon?.visibility = if (showAppSettings) View.VISIBLE else View.GONE

        // Uses the same two conditions that requestSystemUpdate needs before it can start the
        // update service.
        binding?.updateIcon?.visibility = if (activity?.application is MobileApp && TabDevice.isTabDevice()) View.VISIBLE else View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps a local non-null reference for the wiring below and stores the same binding in the
        // field for later use by the handlers.
        val typeBinding = SelectTypeBinding.bind(view).also { binding = it }

        typeBinding.typeObdButton.setOnClickListener(this::onObdClick)
        typeBinding.typeMi6Button.setOnClickListener(this::onMi6BleClick)
        typeBinding.typeAppButton.setOnClickListener(this::onAppTrackingClick)

        // Each choice button also gets a touch listener; because these return false, touches still
        // reach the click listeners set above.
        typeBinding.typeObdButton.setOnTouchListener(this::onObdTouch)
        typeBinding.typeMi6Button.setOnTouchListener(this::onMi6BleTouch)
        typeBinding.typeAppButton.setOnTouchListener(this::onAppTrackingTouch)

        typeBinding.wifiSettingsIcon.setOnClickListener(this::openWifiSettings)
        typeBinding.mobileSettingsIcon.setOnClickListener(this::openNetworkSettings)
        typeBinding.settingsIcon.setOnClickListener(this::openAppSettings)
        typeBinding.updateIcon.setOnClickListener(this::requestSystemUpdate)

        // Picks the unpressed artwork that onAppTrackingTouch restores on release, together with the
        // matching title.
        if (TabDevice.isTabDevice()) {
            typeBinding.appImage.setImageResource(R.drawable.button_gpsauge_tab_not_selected)
            typeBinding.theAppTitle.setText(R.string.select_device_type_tab_title)
        } else {
            typeBinding.appImage.setImageResource(R.drawable.button_app)
            typeBinding.theAppTitle.setText(R.string.select_device_type_app_title)
        }
    }
}
