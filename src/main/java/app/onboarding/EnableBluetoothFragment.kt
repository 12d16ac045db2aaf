/*
 * Onboarding step that asks the user to turn Bluetooth on. The enable button launches the system
 * enable request, and any result of it triggers onboardingHost.checkProgress. For APP_TRACKING
 * devices a second button opens a dialog that either retries the enable request or records that
 * Bluetooth features are not used before rechecking progress. For other device types that button
 * is hidden.
 */
package app.onboarding

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.model2.DeviceType
import app.viewbinding.FragmentEnableBluetoothBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

/**
 * Requests the user to enable Bluetooth (required for BLE LocationTag scanning)
 */
class EnableBluetoothFragment :
    StepFragment(
        R.layout.fragment_enable_bluetooth,
        OnboardingStep.ENABLE_BLUETOOTH
    ) {
    private var binding: FragmentEnableBluetoothBinding? = null
    private fun showDisableBluetoothDialog(button: View) {
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setTitle(R.string.disable_bluetooth_title)
            setMessage(getString(R.string.disable_bluetooth_message))

            // The positive choice calls requestEnableBluetooth, so it asks to turn Bluetooth on
            // rather than off.
            setPositiveButton(getString(R.string.disable_bluetooth_allow)) { dialog, _ ->
                onDisableAllowed(dialog)
            }
            setNegativeButton(R.string.dont_use_bluetooth_features) { dialog, _ ->
                onDisableCancelled(dialog)
            }
        }

        val dialog = builder.create()
        dialog.setOnShowListener { showingDialog ->
            styleDisableDialogButton(dialog, showingDialog)
        }
        dialog.show()
    }

    private fun onDisableAllowed(@Suppress("UNUSED_PARAMETER") dialog: DialogInterface) {
        requestEnableBluetooth(null)
    }

    /**
     * Reached from the red negative dialog button.
     */
    private fun onDisableCancelled(@Suppress("UNUSED_PARAMETER") dialog: DialogInterface) {
        // Records the opt-out first, then rechecks progress so the flow picks the next step.
        onboardingHost?.disableBluetooth()
        onboardingHost?.checkProgress()
    }

    private fun styleDisableDialogButton(
        dialog: AlertDialog,
        @Suppress("UNUSED_PARAMETER") showingDialog: DialogInterface
    ) {
        // If the fragment is detached, the default button colour stays.
        val context = context ?: return
        val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        cancelButton.setTextColor(context.getColor(R.color.red))
    }

    private fun requestEnableBluetooth(
        @Suppress("UNUSED_PARAMETER")
        button: View?
    ) {
        // onActivityResult does not check request code 1, so any returned result leads to a
        // progress check.
        startActivityForResult(Intent(ACTION_REQUEST_ENABLE), 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Runs before the superclass call, whatever the request or result code.
        onboardingHost?.checkProgress()

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        binding = FragmentEnableBluetoothBinding.bind(view).apply {
            enableBluetoothButton?.setOnClickListener { requestEnableBluetooth(it) }
        }

        // Update UI elements with text that depend on the current state
        if (onboardingHost?.getDeviceType() == DeviceType.APP_TRACKING) {
            binding?.bluetoothDescription?.text =
                getString(R.string.enable_bluetooth_description_scan)
            binding?.disableBluetoothButton?.setOnClickListener { button ->
                showDisableBluetoothDialog(
                    button
                )
            }
        } else {
            // Device types other than APP_TRACKING get no opt-out from Bluetooth on this screen.
            binding?.disableBluetoothButton?.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }
}
