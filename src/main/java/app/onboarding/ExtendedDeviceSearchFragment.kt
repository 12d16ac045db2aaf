/*
 * Onboarding step that offers optional BLE tag scanning through two buttons. Each button stores
 * its choice with onboardingHost.setBleTagsEnabled and only then calls checkProgress, so the host
 * has the new setting when it moves the flow on.
 */
package app.onboarding

import android.os.Bundle
import android.view.View
import app.viewbinding.EnableFeatureBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

/**
 * Screen for optional BLE LocationTag scanning
 */
class ExtendedDeviceSearchFragment :
    StepFragment(
        R.layout.fragment_extended_device_search_ble_tags,
        OnboardingStep.EXTENDED_DEVICE_SEARCH_BLE_TAGS
    ) {
    private var binding: EnableFeatureBinding? = null

    private fun disableBleTagSearch(
        @Suppress("UNUSED_PARAMETER")
        button: View
    ) {
        // Stores false before the progress check runs; enableBleTagSearch mirrors this with true.
        onboardingHost?.setBleTagsEnabled(false)
        onboardingHost?.checkProgress()
    }

    private fun enableBleTagSearch(
        @Suppress("UNUSED_PARAMETER")
        button: View
    ) {
        onboardingHost?.setBleTagsEnabled(true)
        onboardingHost?.checkProgress()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The binding is only held between onViewCreated and onDestroyView.
        binding = EnableFeatureBinding.bind(view).apply {
            enableFeatureButton.setOnClickListener { enableBleTagSearch(it) }
            disableFeatureButton.setOnClickListener { disableBleTagSearch(it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }
}
