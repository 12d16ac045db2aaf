/*
 * Onboarding step that asks for background location access. onViewCreated binds the layout, sends
 * the grant button to onGrantClicked and the limited-access button to a confirmation dialog, and
 * swaps texts by device type. shouldOpenSettings chooses between a runtime permission request and
 * the app settings screen, and updateButtonState shows that choice at view creation, on resume and
 * after permission callbacks. Granting background access and choosing foreground-only both end in
 * onboardingHost.checkProgress, which moves the flow on.
 */
package app.onboarding

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import app.model2.DeviceType
import app.permission.PermissionRequest
import app.util.hasPermission
import app.util.isPermissionPermanentlyDenied
import app.util.openAppSettings
import app.viewbinding.FragmentBackgroundPermissionBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

/**
 * Prompts user to authorize Background Location (if foreground-only was selected)
 *
 * Requests `ACCESS_BACKGROUND_LOCATION`
 */
class BackgroundPermissionFragment :
    StepFragment(
        R.layout.fragment_background_permission,
        OnboardingStep.BACKGROUND
    ) {
    /**
     * Set in onViewCreated and cleared in onDestroyView; updateButtonState returns early while it
     * is null.
     */
    private var binding: FragmentBackgroundPermissionBinding? = null

    /**
     * Asks the host to re-evaluate the onboarding state; if there is no host, nothing happens.
     */
    private fun completeStep() {
        onboardingHost?.checkProgress()
    }

    private fun completeStepFromDialog() {
        completeStep()
    }

    /**
     * Permission-request callback that refreshes the button label and visibility, then always
     * returns true.
     */
    private fun refreshStateFromDialog(): Boolean {
        updateButtonState()
        return true
    }

    private fun completeStepFromDenial() {
        completeStep()
    }

    private fun refreshStateFromDenial(): Boolean {
        updateButtonState()
        return true
    }

    private fun showBackgroundDialog(button: View) {
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setTitle(R.string.only_track_in_foreground_title)

            // The localized name of the "Allow all the time" option is only available on Android 11 and newer
            val allow = (if (Build.VERSION.SDK_INT > 29) {
                this@BackgroundPermissionFragment.context?.packageManager?.backgroundPermissionOptionLabel
            } else {
                null
            }) ?: getString(R.string.only_track_in_foreground_always)
            setMessage(getString(R.string.only_track_in_foreground_description, allow))

            // Uses the same decision as updateButtonState, so the dialog's positive label matches
            // the label of the screen button.
            val grantButton = if (shouldOpenSettings()) {
                R.string.background_button_go_to_settings
            } else {
                R.string.background_button_grant_permission
            }
            setPositiveButton(grantButton) { dialog, _ ->
                onBackgroundAllowClicked(
                    dialog
                )
            }
            setNegativeButton(R.string.background_button_only_while_app_is_in_use) { dialog, _ ->
                onBackgroundDenyClicked(
                    dialog
                )
            }
        }

        val dialog = builder.create()
        // getButton is called from the show listener because the dialog's buttons have been
        // created by then.
        dialog.setOnShowListener { showingDialog ->
            styleBackgroundDialogButton(dialog, showingDialog)
        }
        dialog.show()
    }

    /**
     * Sends the dialog's positive choice into the same grant flow as the screen button.
     */
    private fun onBackgroundAllowClicked(@Suppress("UNUSED_PARAMETER") dialog: DialogInterface) {
        onGrantClicked(null)
    }

    private fun onBackgroundDenyClicked(@Suppress("UNUSED_PARAMETER") dialog: DialogInterface) {
        // Choosing foreground-only is recorded before the progress check runs.
        onboardingHost?.skipBackgroundTracking()
        completeStep()
    }

    private fun styleBackgroundDialogButton(
        dialog: AlertDialog,
        @Suppress("UNUSED_PARAMETER") showingDialog: DialogInterface
    ) {
        // If the fragment is detached, the default button colour stays.
        val context = context ?: return
        // Style negative button
        val denyButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        denyButton.setTextColor(context.getColor(R.color.red))
    }

    /**
     * Returns true when either foreground permission is missing; with both held, only Android 10
     * (API 29) returns true, and only when background access is permanently denied. Every other
     * version gets a runtime request.
     */
    private fun shouldOpenSettings(): Boolean {
        val shouldOpenSettings: Boolean
        // Each check is true when the context is null or the permission is held, so a detached
        // fragment takes the granted path; for example, coarse granted and fine missing makes the
        // second check false and forces settings.
        if (context?.let { !it.hasPermission(ACCESS_COARSE_LOCATION) } != true && context?.let {
                !it.hasPermission(
                    ACCESS_FINE_LOCATION
                )
            } != true) {
            // Foreground location is not missing
            shouldOpenSettings = if (Build.VERSION.SDK_INT == 29) {
                isPermissionPermanentlyDenied(ACCESS_BACKGROUND_LOCATION)
            } else {
                false
            }
        } else {
            // User needs to grant foreground location first
            shouldOpenSettings = true
        }
        return shouldOpenSettings
    }

    private fun updateButtonState() {
        val binding = binding ?: return

        val grantButton = if (shouldOpenSettings()) {
            R.string.background_button_go_to_settings
        } else {
            R.string.background_button_grant_permission
        }
        binding.grantBackgroundButton.setText(grantButton)

        // Uses the same foreground check as shouldOpenSettings: the foreground-only option is
        // shown only when both foreground permissions are held or the context is null.
        if (context?.let { !it.hasPermission(ACCESS_COARSE_LOCATION) } != true && context?.let {
                !it.hasPermission(
                    ACCESS_FINE_LOCATION
                )
            } != true) {
            binding.limitedAccessButton.visibility = View.VISIBLE
        } else {
            binding.limitedAccessButton.visibility = View.GONE
        }
    }

    /**
     * Requests the user to grant background location permission
     */
    @SuppressLint("InlinedApi")
    fun onGrantClicked(
        @Suppress("UNUSED_PARAMETER")
        button: View?
    ) {
        // Read only in the branch below Android 11.
        val permissionsRequired = mutableListOf<String>()
        permissionsRequired.add(ACCESS_BACKGROUND_LOCATION)

        val view = view

        // Settings take priority, so no runtime request is made when foreground access is missing
        // or after a permanent denial on Android 10.
        if (shouldOpenSettings()) {
            val context = context
            if (context != null) {
                context.openAppSettings()
            }
        } else if (view != null) {
            // On Android 11+ the description embeds the system label for the all-the-time option;
            // older versions pass fixed string resources.
            if (Build.VERSION.SDK_INT >= 30) {
                val context = requireContext()
                val permissions = listOf(ACCESS_BACKGROUND_LOCATION)
                val title = getString(R.string.permissions_title_background_tracking)
                val description = getString(
                    R.string.permissions_message_background_tracking,
                    context.packageManager?.backgroundPermissionOptionLabel
                )
                val denied = getString(R.string.permissions_denied)
                // The first lambda advances onboarding and the second refreshes the button and
                // returns true; PermissionRequest decides when each one runs.
                PermissionRequest.requestWithText(
                    context,
                    permissions,
                    view,
                    title,
                    description,
                    denied,
                    { completeStepFromDialog() },
                    { refreshStateFromDialog() }
                )
            } else {
                val context = requireContext()
                PermissionRequest.requestWithResources(
                    context,
                    permissionsRequired,
                    view,
                    R.string.permissions_title,
                    R.string.background_description,
                    R.string.permissions_denied,
                    { completeStepFromDenial() },
                    { refreshStateFromDenial() }
                )
            }
        }
    }

    /**
     * Refreshes after the user returns from settings or a system dialog, because permission state
     * may have changed while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()

        updateButtonState()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        binding = FragmentBackgroundPermissionBinding.bind(view)
        binding?.apply {
            grantBackgroundButton.setOnClickListener { onGrantClicked(it) }
            limitedAccessButton.setOnClickListener { showBackgroundDialog(it) }

            updateButtonState()

            // APP_TRACKING keeps the layout texts; other device types get BLE texts, and only the
            // plain BLE case also replaces the title.
            if (onboardingHost?.getDeviceType() != DeviceType.APP_TRACKING) {
                if (onboardingHost?.usesBleTags() == true) {
                    // BLE tags
                    permissionDescription.text = getString(R.string.background_description_ble)
                } else {
                    // BLE
                    permissionTitle.text = getString(R.string.permission_title)
                    permissionDescription.text = getString(R.string.permission_description_ble)
                }
            }
        }
    }

    /**
     * Dropping the binding stops the fragment from holding the destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }
}
