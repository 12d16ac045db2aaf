/*
 * Lets the user turn off battery optimization for the app, either directly or after a confirmation
 * dialog. The request button and the dialog's positive button both send the system's
 * ignore-battery-optimization request for this package with request code 1. onActivityResult waits
 * for that code and asks the onboarding host to re-check progress on RESULT_OK. The dialog's
 * negative button tells the host to skip the step instead. The view binding exists only between
 * onViewCreated and onDestroyView.
 */
package app.onboarding

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import app.viewbinding.BatteryOptimizationBinding
import de.draritra.gpsaugemobile.R
import onboarding.OnboardingStep
import onboarding.StepFragment

class BatteryOptimizationFragment : StepFragment(
    R.layout.fragment_battery_optimization,
    OnboardingStep.BATTERY_OPTIMIZATION
) {
    private var batteryOptimizationBinding : BatteryOptimizationBinding?= null

    /**
     * The package: URI names this app's own package, so the system asks only about this app. The
     * intent is started with the deprecated startActivityForResult and request code 1, which
     * onActivityResult checks for.
     */
    private fun requestIgnoreBatteryOptimization(view: View?) {
        Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            data = Uri.parse("package:${requireContext().packageName}")
            @Suppress("DEPRECATION")
            startActivityForResult(this, 1)
        }
    }

    private fun showBatteryDialog(view: View) {
        val alert = AlertDialog.Builder(context)

        alert.setTitle(R.string.battery_optimization_title)
        alert.setMessage(R.string.battery_optimization_description)

        alert.setPositiveButton(R.string.battery_optimization_button_disable_optimization) { di, i ->
            onDisableClicked(di, i)
        }

        alert.setNegativeButton(R.string.battery_optimization_enabled_battery_optimization) { di, i ->
            onKeepEnabledClicked(di, i)
        }

        val dialog = alert.create()
        // The negative button exists only once the dialog is shown, so its colour is set in the
        // show listener and not on the builder.
        dialog.setOnShowListener {
            tintNegativeButton(dialog, it)
        }
        dialog.show()
    }

    private fun onDisableClicked(di: DialogInterface, i : Int) {
        requestIgnoreBatteryOptimization(null)
    }

    private fun onKeepEnabledClicked(di: DialogInterface, i: Int) {
        // Keeping optimization on is recorded first, then the host re-evaluates progress.
        onboardingHost?.skipBatteryOptimization()
        onboardingHost?.checkProgress()
    }

    private fun tintNegativeButton(dialog: AlertDialog, di : DialogInterface) {
        // Does nothing when the fragment is detached and context is null.
        context?.let { ctx ->
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setTextColor(ctx.getColor(R.color.red))
        }
    }

    @Suppress("deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for the request started above moves progress on. A cancel or any other
        // code leaves the step as it is. super still receives every result.
        if (requestCode == 1 &&
            resultCode == android.app.Activity.RESULT_OK) {
            onboardingHost?.checkProgress()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding stops it from holding the destroyed view, and the ?. calls make any
        // later use a no-op.
        batteryOptimizationBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        batteryOptimizationBinding = BatteryOptimizationBinding.bind(view)
        batteryOptimizationBinding?.requestIgnoreButton?.setOnClickListener {
            requestIgnoreBatteryOptimization(it)
        }
        batteryOptimizationBinding?.showDialogButton?.setOnClickListener {
            showBatteryDialog(it)
        }
    }
}
