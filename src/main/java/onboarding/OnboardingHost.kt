package onboarding

import app.model2.DeviceType

/**
 * Implemented by the activity that holds the StepFragments; StepFragment finds it by casting its
 * activity.
 */
interface OnboardingHost {
    fun goBack()
    fun showStep(step: OnboardingStep)
    fun setDeviceType(type: DeviceType)
    fun nextStep()
    fun previousStep()
    fun getCurrentStep(fromPermissionResponse: Boolean = false): OnboardingStep
    fun checkProgress(fromPermissionResponse: Boolean = false)
    fun requestPermissions()
    fun skipStep()
    fun setEnabled(enabled: Boolean)
    fun restart()
    fun isReady(): Boolean
    fun confirmObdConnected()
    fun getDeviceType(): DeviceType?
    fun finishOnboarding()
}
