/*
 * Contract the onboarding activity fulfils so that step fragments can read and change setup state,
 * report user choices and ask for progress to be re-evaluated; StepFragment reaches it by casting
 * its activity.
 */
package onboarding

import app.model2.DeviceType

interface OnboardingHost {
    fun disableBluetooth()
    fun showStep(step: OnboardingStep)
    fun setDeviceType(type: DeviceType)
    fun confirmObdCableConnected()
    fun skipBatteryOptimization()
    fun getCurrentStep(fromPermissionResponse: Boolean = false): OnboardingStep
    fun checkProgress(fromPermissionResponse: Boolean = false)
    fun requestPermissions()
    fun confirmObdInitialized()
    fun setBleTagsEnabled(enabled: Boolean)
    fun disableNotifications()
    fun usesBleTags(): Boolean
    fun confirmObdConnected()
    fun getDeviceType(): DeviceType?
    fun skipBackgroundTracking()
}
