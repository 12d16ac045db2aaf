/*
 * Shows an animated OBD-initialize page and confirms initialization with the onboarding host in
 * two ways: when the next button is pressed, or when the animation finishes. The fragment acts as
 * its own animator listener, and only onAnimationEnd does anything; start, cancel and repeat are
 * ignored. The listener is registered on the animation view in onViewCreated, after the binding
 * exists.
 */
package app.onboarding

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import app.viewbinding.LottieIntroBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class ObdInitializeFragment : StepFragment(
    R.layout.fragment_obd_initialize,
    OnboardingStep.OBD_INITIALIZE
), Animator.AnimatorListener {

    private var obdInitializeBinding : LottieIntroBinding? = null

    private fun onNextClicked(view: View) {
        onboardingHost?.confirmObdInitialized()
    }

    override fun onAnimationStart(animation: Animator) {  }
    override fun onAnimationCancel(animation: Animator) { }
    override fun onAnimationRepeat(animation: Animator) {
    }
    override fun onAnimationEnd(animation: Animator) {
        onboardingHost?.confirmObdInitialized()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        obdInitializeBinding = LottieIntroBinding.bind(view)
        obdInitializeBinding?.nextButton?.setOnClickListener {
            onNextClicked(it)
        }

        val animationView = obdInitializeBinding?.animationView
        // Clipping to the background outline keeps the animation inside the shape of the view's
        // background.
        animationView?.outlineProvider = ViewOutlineProvider.BACKGROUND;
        animationView?.clipToOutline = true;

        animationView?.addAnimatorListener(this)
    }
}
