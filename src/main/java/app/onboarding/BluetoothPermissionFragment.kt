/*
 * Asks for the Bluetooth permissions that the running Android version needs, and on app-tracking
 * devices lets the user opt out of Bluetooth features instead. The grant button and the dialog's
 * allow button run the same request through PermissionRequest. Its success callback asks the host
 * to re-check progress, and its result callback records whether the system would still show the
 * prompt. permanentlyDenied links that callback, the button label and the next press, which opens
 * the app settings once the permission counts as permanently denied.
 */
package app.onboarding

import android.Manifest
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import app.model2.DeviceType
import app.permission.PermissionRequest
import app.util.openAppSettings
import app.viewbinding.BluetoothPermissionBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class BluetoothPermissionFragment : StepFragment(
    R.layout.fragment_bluetooth_permission,
    OnboardingStep.BLUETOOTH_PERMISSION
) {
    private var bluetoothBinding : BluetoothPermissionBinding? = null

    /**
     * The negative button is tinted red in the show listener, because the button exists only after
     * show().
     */
    private fun showDisableDialog(view: View) {
        val alert = AlertDialog.Builder(context)

        alert.setTitle(R.string.disable_bluetooth_title)
        alert.setMessage(getString(R.string.disable_bluetooth_message))

        alert.setPositiveButton(getString(R.string.disable_bluetooth_allow)) { di, i ->
            onEnableClicked(di, i)
        }

        alert.setNegativeButton(R.string.dont_use_bluetooth_features) { di, i ->
            onDisableClicked(di, i)
        }

        val dialog = alert.create()
        dialog.setOnShowListener {
            tintNegativeButton(dialog, it)
        }
        dialog.show()
    }

    private fun onEnableClicked(di: DialogInterface, i : Int) {
        requestBluetoothPermissions(null)
    }

    private fun onDisableClicked(di: DialogInterface, i: Int) {
        // The opt-out is recorded on the host first, then progress is re-checked.
        onboardingHost?.disableBluetooth()
        onboardingHost?.checkProgress()
    }

    private fun tintNegativeButton(dialog: AlertDialog, di : DialogInterface) {
        context?.let { ctx ->
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setTextColor(ctx.getColor(R.color.red))
        }
    }

    /**
     * Set by each permission result. While it is true, a grant request opens the app settings
     * instead of asking again.
     */
    private var permanentlyDenied = false
    /**
     * Stays true until the first result arrives, so the automatic jump to settings can happen at
     * most once per fragment instance.
     */
    private var firstResultPending = true
    private fun requestBluetoothPermissions(view : View?) {
        if (permanentlyDenied) {
            context?.let { it.openAppSettings() }
            return
        }

        // From API 31 (S), Bluetooth access is split into runtime permissions for connect, scan
        // and advertise. Older releases use the BLUETOOTH and BLUETOOTH_ADMIN pair.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                BLUETOOTH_CONNECT,
                BLUETOOTH_SCAN,
                BLUETOOTH_ADVERTISE,
            )
        } else {
            listOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        }

        // Read from the elapsed-realtime clock, which does not jump when the wall clock changes,
        // to time how fast the answer comes back.
        val requestStartTime = SystemClock.elapsedRealtime()
        PermissionRequest.requestWithResources(
            requireContext(),
            permissions,
            requireView(),
            R.string.permissions_title,
            R.string.permissions_message,
            R.string.permissions_denied,
            { onPermissionsDone() },
            { onPermissionRequestResult(requestStartTime) }
        )
    }

    private fun onPermissionsDone() {
        onboardingHost?.checkProgress()
    }

    private fun onPermissionRequestResult(requestStartTime: Long): Boolean {
        // Example: an answer 120 ms after the request gives 120 >= 300, which is false, so
        // requestTimeout is false and the answer counts as immediate. At 300 ms or later it is
        // true.
        val requestTimeout = SystemClock.elapsedRealtime() - requestStartTime >= 300
        // When no rationale is offered after a denial, that is taken as a permanent denial. Only
        // one permission from each set is checked: CONNECT on API 31 and up, BLUETOOTH_ADMIN below
        // that.
        permanentlyDenied = !shouldShowRequestPermissionRationale(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                BLUETOOTH_CONNECT
            } else {
                Manifest.permission.BLUETOOTH_ADMIN
            }
        )

        // The first answer came back denied almost at once: open the app settings
        if (firstResultPending && permanentlyDenied && !requestTimeout)
            context?.let { it.openAppSettings() }

        // Cleared after any result, so later quick denials only relabel the button.
        firstResultPending = false
        updateActionButton()
        return true
    }

    private fun updateActionButton() {
        bluetoothBinding?.grantPermissionButton?.setText(
            when {
                permanentlyDenied -> R.string.background_button_go_to_settings
                else -> R.string.background_button_grant_permission
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        bluetoothBinding = null
    }


    /**
     * Re-applies the label from permanentlyDenied each time the fragment resumes, for example
     * after the app settings screen closes.
     */
    override fun onResume() {
        super.onResume()
        updateActionButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bluetoothBinding = BluetoothPermissionBinding.bind(view)

        bluetoothBinding?.grantPermissionButton?.setOnClickListener {
            requestBluetoothPermissions(it)
        }

        // Only app-tracking devices get the scan-specific text and the opt-out dialog. For any
        // other device type the disable button is hidden.
        if(onboardingHost?.getDeviceType() == DeviceType.APP_TRACKING) {
            bluetoothBinding?.descriptionText?.text = getString(R.string.bluetooth_permission_description_scan)
            bluetoothBinding?.disableButton?.setOnClickListener {
                showDisableDialog(it)
            }
        } else {
            bluetoothBinding?.disableButton?.visibility = View.GONE
        }
    }
}
