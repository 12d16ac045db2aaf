/*
 * Shows the OBD-cable page. When its next button is pressed, it reports to the onboarding host
 * that the cable is connected, using the binding created in onViewCreated.
 */
package app.onboarding

import android.os.Bundle
import android.view.View
import app.viewbinding.OnboardingPageBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class ObdCableFragment : StepFragment(
    R.layout.fragment_obd_cable,
    OnboardingStep.OBD_CABLE
) {
    private var obdCableBinding : OnboardingPageBinding?= null
    private fun onContinueClicked(view: View) {
        onboardingHost?.confirmObdCableConnected()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        obdCableBinding = OnboardingPageBinding.bind(view)
        obdCableBinding?.nextButton?.setOnClickListener {
            onContinueClicked(it)
        }
    }
}
