/*
 * Base for onboarding screens that inflates its layout and reports its step to the host on each
 * resume; it does nothing if the activity is not an OnboardingHost.
 */
package onboarding

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

open class StepFragment(@LayoutRes private val layout: Int, private val step: OnboardingStep) : Fragment(layout) {

    protected val onboardingHost: OnboardingHost?
        get() = activity as? OnboardingHost

    override fun onResume() {
        super.onResume()
        onboardingHost?.showStep(step)
    }
}
