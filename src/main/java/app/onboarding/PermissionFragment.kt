/*
 * Onboarding step that requests foreground location. The grant button builds the permission list,
 * adding background location on Android 10, and hands it to PermissionRequest with two callbacks.
 * Both callbacks call onboardingHost.checkProgress with fromPermissionResponse = true.
 * onViewCreated also picks the description text from the device type and BLE tag use.
 */
package app.onboarding

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Build
import android.os.Bundle
import android.view.View
import app.model2.DeviceType
import app.permission.PermissionRequest
import app.util.hasPermission
import app.util.isPermissionPermanentlyDenied
import app.viewbinding.LocationPermissionBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

/**
 * Prompts user to authorize location tracking
 *
 * Requests `ACCESS_FINE_LOCATION` and `ACCESS_COARSE_LOCATION`
 */
class PermissionFragment :
    StepFragment(
        R.layout.fragment_permission,
        OnboardingStep.PERMISSION
    ) {
    private var binding: LocationPermissionBinding? = null

    private fun requestLocationPermissions(requestTo: View) {
        val permissionsRequired = mutableListOf<String>()

        permissionsRequired.add(ACCESS_FINE_LOCATION)
        permissionsRequired.add(ACCESS_COARSE_LOCATION)

        // On Android 10 ACCESS_BACKGROUND_LOCATION is requested together with
        // ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION.
        if (Build.VERSION.SDK_INT == 29) {
            permissionsRequired.add(ACCESS_BACKGROUND_LOCATION)
        }

        // The request needs the fragment's view, so a click before the view exists or after it is
        // destroyed does nothing.
        val view = view
        if (view != null) {
            PermissionRequest.requestWithResources(
                requireContext(),
                permissionsRequired,
                view,
                R.string.permissions_title,
                R.string.permissions_message,
                R.string.permissions_denied,
                { onAllowClicked() },
                { hasLocationPermission() }
            )
        }
    }

    private fun onAllowClicked() {
        onboardingHost?.checkProgress(fromPermissionResponse = true)
    }

    /**
     * Returns true when both foreground permissions are held or either is reported permanently
     * denied, and false otherwise. For example, coarse granted with fine denied but not
     * permanently gives false, and a null context falls through to the denial check.
     */
    private fun hasLocationPermission(): Boolean {
        // The progress check runs before the permission state is read, on every call.
        onboardingHost?.checkProgress(fromPermissionResponse = true)

        return if (context?.let { it.hasPermission(ACCESS_COARSE_LOCATION) } == true && context?.let {
                it.hasPermission(
                    ACCESS_FINE_LOCATION
                )
            } == true) {
            // All permissions granted
            true
        } else {
            // Also true when one of the permissions was permanently denied
            isPermissionPermanentlyDenied(
                ACCESS_COARSE_LOCATION
            ) || isPermissionPermanentlyDenied(
                ACCESS_FINE_LOCATION
            )
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Only the grant button is wired here; moving on happens through the PermissionRequest
        // callbacks.
        binding = LocationPermissionBinding.bind(view).apply {
            grantLocationPermissionButton?.setOnClickListener {
                requestLocationPermissions(
                    it
                )
            }
        }

        // Update UI elements with text that depend on the current state
        if (onboardingHost?.getDeviceType() != DeviceType.APP_TRACKING) {
            // APP_TRACKING keeps the layout's default description. usesBleTags separates the BLE tag
            // text from the plain BLE text.
            if (onboardingHost?.usesBleTags() == true) {
                // BLE tags
                binding?.locationPermissionDescription?.text =
                    getString(R.string.permission_description_ble_tags)
            } else {
                // BLE
                binding?.locationPermissionDescription?.text =
                    getString(R.string.permission_description_ble)
            }
        }
    }

    /**
     * Clears the binding so the destroyed view is not held.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }
}
