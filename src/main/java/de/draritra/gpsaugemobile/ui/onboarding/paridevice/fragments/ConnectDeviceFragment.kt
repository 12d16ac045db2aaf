/*
 * Shows a connecting animation while the shared BleViewModel reports a connection in progress,
 * then moves on once it reports otherwise. The fragment observes connectionState from onCreate and
 * also applies the current value in onViewCreated. Each state change swaps the texts, fades the
 * cancel overlay and caps the animation's last frame. The animator listener decides what happens
 * each time playback ends: loop again while connecting, or hand off and navigate once connected.
 */
package de.draritra.gpsaugemobile.ui.onboarding.paridevice.fragments

import android.animation.Animator
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import app.ble2.BleViewModel
import app.core.LazyViewModelFactory
import app.model2.DeviceType
import app.util.navigateIfActionExists
import app.viewbinding.ConnectDeviceBinding
import de.draritra.gpsaugemobile.R

class ConnectDeviceFragment : Fragment(R.layout.fragment_connect_device), Animator.AnimatorListener {

    // activity-scoped view model, created with the application context
    private val viewModel: BleViewModel by lazy {
        ViewModelProviders.of(requireActivity(), LazyViewModelFactory { BleViewModel(requireActivity().application) })
            .get(BleViewModel::class.java)
    }
    private var binding: ConnectDeviceBinding? = null

    /**
     * Once true, this stays true, because viewModelConnectingChanged takes the connected branch
     * whenever it is set, so later connecting values cannot revert the screen.
     */
    private var connected = false

    private fun onCancelClicked(view: View) {
        // A back press only happens before connection; after that the overlay is also made
        // non-clickable.
        if (!connected)
            activity?.onBackPressed()
    }

    private fun observeViewModel() {
        viewModel.connectionState.observe(this) { viewModelConnectingChanged(it) }
    }

    private fun viewModelConnectingChanged(connecting: Boolean?) {
        // A null value (no state posted yet) takes the connecting branch, as true does.
        if (connecting == false || connected) {
            // no longer connecting -> switch fragments once the animation ends
            connected = true

            binding?.title?.text = getString(R.string.tutorial_connect_device_title_connected)
            binding?.message?.text = getString(R.string.tutorial_connect_device_message_connected)

            binding?.overlay?.animate()?.alpha(0.0f)?.setDuration(250)?.start()
            binding?.overlay?.isClickable = false
            binding?.overlay?.isFocusable = false

            // The connecting cap is 180, so raising it to 290 lets the current run play further
            // before onAnimationEnd fires.
            binding?.animation?.setMaxFrame(290)
        } else {
            // still connecting -> keep looping the animation
            connected = false

            binding?.title?.text = getString(R.string.tutorial_connect_device_title_connecting)
            binding?.message?.text = getString(R.string.tutorial_connect_device_message_connecting)

            binding?.overlay?.animate()?.alpha(1.0f)?.setDuration(250)?.start()
            binding?.overlay?.isClickable = true
            binding?.overlay?.isFocusable = true
            // Playback now stops at frame 180, and onAnimationEnd restarts it from 120, giving a
            // 120 to 180 loop.
            binding?.animation?.setMaxFrame(180)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = ConnectDeviceBinding.bind(view)

        when(viewModel.deviceType) {
            DeviceType.GPSAUGE_OBD -> binding?.animation?.setAnimation(R.raw.obd_connect)
            DeviceType.GPSAUGE_MI6_BLE -> binding?.animation?.setAnimation(R.raw.mi6_connect)
            else -> {}
        }
        binding?.animation?.addAnimatorListener(this)
        binding?.overlay?.setOnClickListener { onCancelClicked(it) }
        // Applies the current state right away so the texts, overlay and frame cap are set before
        // any new value arrives.
        viewModelConnectingChanged(viewModel.connectionState.value)
    }

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // The connected flag chooses whether this end navigates or loops.
        if (connected) {
            viewModel.onDeviceConnected()
            findNavController().navigateIfActionExists(R.id.action_connectDeviceFragment_to_enterDeviceNameFragment)
        } else {
            binding?.animation?.setMinFrame(120)
            binding?.animation?.playAnimation()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
