/*
 * Lists DeviceItem entries in a RecyclerView using one full-width row type, and passes the tapped
 * item to callback.
 */
package app.devices

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.Callback
import app.device.DeviceItem
import app.ui.DeviceItemView
import app.util.setFullWidth

class SimpleDeviceAdapter(
    private val deviceList: List<DeviceItem>,
    private val callback: Callback<DeviceItem>
) : RecyclerView.Adapter<SimpleDeviceAdapter.SimpleDeviceViewHolder>() {


    override fun onBindViewHolder(holder: SimpleDeviceViewHolder, position: Int) {
        val device = deviceList[position]
        holder.setDevice(device)
        holder.view.showDevice(device)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleDeviceViewHolder {
        val view = DeviceItemView.Factory.create(parent.context)
        view.setFullWidth()
        return SimpleDeviceViewHolder(view)
    }

    /**
     * There are no extra rows, so positions map one to one onto deviceList.
     */
    override fun getItemCount() = deviceList.size

    inner class SimpleDeviceViewHolder(val view: DeviceItemView) :
        RecyclerView.ViewHolder(view) {

        private var device: DeviceItem? = null

        init {
            // Registered once per holder and reads the field at click time, so after recycling a
            // click reports the item from the latest setDevice, and there is no callback before
            // the first bind.
            view.setOnClickListener { device?.let { callback.onResult(it) } }
        }

        fun setDevice(device: DeviceItem?) {
            this.device = device
        }
    }
}
