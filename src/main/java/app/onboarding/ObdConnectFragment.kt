/*
 * Shows the OBD-connect page and calls the host's confirmObdConnected when its next button is
 * pressed. The binding is created in onViewCreated before the click listener is attached.
 */
package app.onboarding

import android.os.Bundle
import android.view.View
import app.viewbinding.LottieOnboardingBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class ObdConnectFragment : StepFragment(
    R.layout.fragment_obd_connect,
    OnboardingStep.OBD_CONNECT
) {
    private var obdConnectBinding : LottieOnboardingBinding? = null
    private fun onContinueClicked(view: View) {
        // Continuing from this page confirms the OBD connection, and the host moves on.
        onboardingHost?.confirmObdConnected()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        obdConnectBinding = LottieOnboardingBinding.bind(view)
        obdConnectBinding?.nextButton?.setOnClickListener {
            onContinueClicked(it)
        }
    }
}
