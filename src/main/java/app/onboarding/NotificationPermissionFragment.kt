/*
 * Asks for permission to post notifications, or lets the user opt out through a dialog opened from
 * the disable text. One request runs through PermissionRequest. Its success callback asks the host
 * to re-check progress, and its result callback sets permanentlyDenied. That flag turns the next
 * button press into opening the app settings and switches the button's label.
 */
package app.onboarding

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import app.permission.PermissionRequest
import app.util.openAppSettings
import app.viewbinding.NotificationsPermissionBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class NotificationPermissionFragment : StepFragment(
    R.layout.fragment_notification_permission,
    OnboardingStep.NOTIFICATIONS
) {
    private var notificationBinding : NotificationsPermissionBinding?= null

    private fun showNotificationDialog(view: View) {
        val alert = AlertDialog.Builder(context)

        alert.setTitle(R.string.permission_notifications_title)
        alert.setMessage(getString(R.string.disable_notifications_alert_description))

        alert.setPositiveButton(getString(R.string.notifications_permission_enable_notifications)) { di, i ->
            onEnableClicked(di, i)
        }

        alert.setNegativeButton(R.string.permission_notification_disable_notifications) { di, i ->
            onDisableClicked(di, i)
        }

        val dialog = alert.create()
        // The negative button is coloured only once the dialog is shown, when getButton can return
        // it.
        dialog.setOnShowListener {
            tintNegativeButton(dialog, it)
        }
        dialog.show()
    }

    private fun onEnableClicked(di: DialogInterface, i : Int) {
        requestNotificationPermission(null)
    }

    private fun onDisableClicked(di: DialogInterface, i: Int) {
        // The host's disableNotifications() records the opt-out, so checkProgress moves past
        // this step.
        onboardingHost?.disableNotifications()
        onboardingHost?.checkProgress()
    }

    private fun tintNegativeButton(dialog: AlertDialog, di : DialogInterface) {
        context?.let { ctx ->
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setTextColor(ctx.getColor(R.color.red))
        }
    }

    /**
     * permanentlyDenied decides between prompting and opening settings. firstResultPending limits
     * the automatic jump to settings to the first result.
     */
    private var permanentlyDenied = false
    private var firstResultPending = true
    private fun requestNotificationPermission(view : View?) {
        // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so no prompt is
        // shown and the host just re-checks progress.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onboardingHost?.checkProgress()
            return
        }

        // A permanently denied permission can no longer be requested in the app, so the user is
        // sent to the app settings instead.
        if (permanentlyDenied) {
            context?.let { it.openAppSettings() }
            return
        }

        val requestStartTime = SystemClock.elapsedRealtime()
        PermissionRequest.requestWithResources(
            requireContext(),
            listOf(POST_NOTIFICATIONS),
            requireView(),
            R.string.permission_notifications_title,
            R.string.notification_permission_description,
            R.string.permissions_denied,
            { onPermissionsDone() },
            { onPermissionRequestResult(requestStartTime) }
        )
    }

    private fun onPermissionsDone() {
        onboardingHost?.checkProgress()
    }

    private fun onPermissionRequestResult(requestStartTime: Long): Boolean {
        // Example: a result 80 ms after the request gives requestTimeout false. At 300 ms or later
        // it is true, and no automatic settings jump happens.
        val requestTimeout = SystemClock.elapsedRealtime() - requestStartTime >= 300
        // When no rationale is offered after a denial, that is read as a permanent denial.
        permanentlyDenied = !shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)

        // The first answer came back denied almost at once: open the app settings
        if (firstResultPending && permanentlyDenied && !requestTimeout)
            context?.let { it.openAppSettings() }

        // Cleared after any result, granted or not, so later quick denials only change the button
        // label.
        firstResultPending = false
        updateActionButton()
        return true
    }

    private fun updateActionButton() {
        notificationBinding?.grantPermissionButton?.setText(
            when {
                permanentlyDenied -> R.string.background_button_go_to_settings
                else -> R.string.background_button_grant_permission
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        notificationBinding = null
    }


    /**
     * Re-applies the label from permanentlyDenied whenever the fragment resumes, for example after
     * returning from the settings screen.
     */
    override fun onResume() {
        super.onResume()
        updateActionButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        notificationBinding = NotificationsPermissionBinding.bind(view)
        notificationBinding?.grantPermissionButton?.setOnClickListener {
            requestNotificationPermission(it)
        }
        notificationBinding?.disableNotificationsText?.setOnClickListener {
            showNotificationDialog(it)
        }
    }
}
