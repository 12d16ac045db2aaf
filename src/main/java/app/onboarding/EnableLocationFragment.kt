package app.onboarding

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import app.model2.DeviceType
import app.viewbinding.FragmentEnableLocationBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

/**
 * Requests the user to enable location (required for BLE LocationTag scanning)
 */
class EnableLocationFragment :
    StepFragment(
        R.layout.fragment_enable_location,
        OnboardingStep.LOCATION_OFF
    ) {
    private var binding: FragmentEnableLocationBinding? = null

    private fun openLocationSettings(button: View) {
        // After returning from settings with location enabled, the button advances instead of
        // reopening settings.
        if (onboardingHost?.getCurrentStep() != OnboardingStep.LOCATION_OFF) {
            // Step has changed already: don't open the location settings again,
            // update the step and display the next step instead
            onboardingHost?.checkProgress()
        } else {
            val locationSettingsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // Does nothing when the fragment has no context.
            context?.startActivity(locationSettingsIntent)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        binding = FragmentEnableLocationBinding.bind(view)

        // Update UI elements with text that depend on the current state
        if (onboardingHost?.getDeviceType() != DeviceType.APP_TRACKING && onboardingHost?.usesBleTags() != true) {
            // Only the BLE case without usesBleTags swaps the text. APP_TRACKING and BLE tags keep the
            // layout default.
            binding?.enableLocationDescription?.text =
                getString(R.string.enable_location_description_ble)
        }

        binding?.enableLocationButton?.setOnClickListener { openLocationSettings(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }
}
