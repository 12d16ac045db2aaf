/*
 * Shows discovered BLE devices in a RecyclerView, followed by a search animation row and, when
 * showFooter is set, a row of not-found buttons. getItemViewType maps the positions after the
 * device list to those two extra rows, and onCreateViewHolder builds the matching full-width view.
 * onBindViewHolder fills device rows and restarts the animation with the current device count. A
 * tap on a device row goes to callback with its bound device, and the buttons row passes each of
 * its three clicks to the matching Runnable.
 */
package app.devices

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.ble2.BleDevice
import app.core.Callback
import app.model2.DeviceType
import app.ui.SearchingDevicesNotFoundView
import app.ui.DeviceItemView
import app.ui.SearchAnimationView
import app.util.setFullWidth

class DeviceListAdapter(
    private val deviceList: List<BleDevice>,
    private val callback: Callback<BleDevice>,
    private val deviceType: DeviceType,
    private val onNotFoundQuestionMark: Runnable,
    private val onConnectManually: Runnable,
    private val onCancel: Runnable
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Only controls the buttons row. getItemCount reads it on every call, and nothing here
     * notifies the RecyclerView when it changes.
     */
    var showFooter: Boolean = false

    inner class DeviceViewHolder(val view: DeviceItemView, private val callback: Callback<BleDevice>) :
        ViewHolder(view) {

        private var device: BleDevice? = null

        init {
            // Set once per holder and reads device at click time, so a recycled holder reports
            // whatever was bound last, and a click before any bind does nothing.
            view.setOnClickListener { device?.let { callback.onResult(it) } }
        }

        fun setDevice(device: BleDevice?) {
            this.device = device
        }

    }

    inner class FooterViewHolder(val view: SearchAnimationView) : ViewHolder(view)

    inner class ButtonsViewHolder(val view: SearchingDevicesNotFoundView) : ViewHolder(view) {
        init {
            view.binding.notFoundQuestion.setOnClickListener {
                onNotFoundQuestionMark.run()
            }

            view.binding.connectManuallyButton.setOnClickListener { onConnectManually.run() }

            view.binding.cancelButton.setOnClickListener { onCancel.run() }
        }
    }

    override fun getItemCount(): Int {
        // With 3 devices, positions 0 to 2 are devices and 3 is the animation. Position 4 is the
        // buttons row only when showFooter is true, giving a count of 5, otherwise 4.
        return if (showFooter) deviceList.size + 2 else deviceList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == deviceList.size -> TYPE_FOOTER
            position == deviceList.size + 1 -> TYPE_BUTTONS
            else -> TYPE_DEVICE
        }
    }

    /**
     * Buttons rows need no binding because their listeners are set when the holder is created.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is DeviceViewHolder) {
            val device = deviceList.get(position)
            holder.setDevice(device)
            holder.view.showDevice(device)
        }

        if (holder is FooterViewHolder) {
            holder.view.playSearchAnimation(deviceType, deviceList.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == TYPE_FOOTER) {
            val searchAnimation = SearchAnimationView.Factory.create(parent.context)
            searchAnimation.setFullWidth()
            return FooterViewHolder(searchAnimation)
        }

        if (viewType == TYPE_BUTTONS) {
            val bindingLayout = SearchingDevicesNotFoundView.Factory.create(parent.context)
            bindingLayout.setFullWidth()
            return ButtonsViewHolder(bindingLayout)
        }

        val view = DeviceItemView.Factory.create(parent.context)
        view.setFullWidth()
        return DeviceViewHolder(view, callback)
    }

    companion object {
        private const val TYPE_DEVICE = 1
        private const val TYPE_FOOTER = 2
        private const val TYPE_BUTTONS = 3
    }
}
