/*
 * Shows the welcome page with a logo chosen by TabDevice.isTabDevice(). The next button asks the
 * onboarding host to start its permission requests.
 */
package app.onboarding

import android.os.Bundle
import android.view.View
import app.config.TabDevice
import app.viewbinding.WelcomeBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class WelcomeFragment : StepFragment(
    R.layout.fragment_welcome,
    OnboardingStep.WELCOME
) {
    private var welcomeBinding : WelcomeBinding?= null
    private fun onNextClicked(view: View) {
        onboardingHost?.requestPermissions()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding together with the view, so the destroyed view is not kept.
        welcomeBinding = null
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        welcomeBinding = WelcomeBinding.bind(view)

        welcomeBinding?.welcomeNextButton?.setOnClickListener {
            onNextClicked(it)
        }

        // The tablet logo is used when isTabDevice returns true, and the mobile logo otherwise.
        if(TabDevice.isTabDevice())
            welcomeBinding?.welcomeImageView?.setImageResource(R.drawable.gpsauge_tab_logo)
        else
            welcomeBinding?.welcomeImageView?.setImageResource(R.drawable.gpsauge_mobile_logo)
    }
}
