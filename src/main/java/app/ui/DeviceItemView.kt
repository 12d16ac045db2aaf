/*
 * Shows one device as an image, an id line and a name, filled either from a DeviceItem or a
 * BleDevice. The layout is inflated in onFinishInflate, guarded by the inflated flag so it happens
 * once; views built in code get it through create(), which calls onFinishInflate itself. Calling
 * either showDevice before inflation fails on the uninitialised binding.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.ble2.BleDevice
import app.device.DeviceItem
import app.model2.DeviceType
import app.viewbinding.SelectDeviceBinding
import de.draritra.gpsaugemobile.R

class DeviceItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(
    context,
    attrs
) {

    companion object Factory {
        /**
         * A view built in code is not inflated from XML, so the framework does not call
         * onFinishInflate for it.
         */
        fun create(context: Context): DeviceItemView {
            val view = DeviceItemView(context)
            view.onFinishInflate()
            return view
        }
    }

    private var inflated = false
    private lateinit var binding: SelectDeviceBinding

    fun showDevice(device: DeviceItem) {
        // set registration number if exists, otherwise the device id
        val trimmed = device.registrationNumber?.trim()
        // Blank or whitespace-only numbers fall back to the id; otherwise the untrimmed number is
        // shown, so " AB 12 " keeps its spaces.
        val idText = if (trimmed.isNullOrBlank()) {
            device.deviceId.toString()
        } else {
            device.registrationNumber
        }
        binding.deviceIdView.text = idText

        binding.deviceNameView.text = device.deviceName

        val type = DeviceType.fromDeviceId(
            device.deviceId.toInt()
        )
        // Ids that DeviceType.fromDeviceId does not recognise get the mi6 image.
        if (
            type != null
        ) {
            binding.deviceImageView.setImageResource(type.image)
        } else {
            binding.deviceImageView.setImageResource(R.drawable.button_mi6_ble)
        }
    }

    fun showDevice(device: BleDevice) {
        binding.deviceImageView.setImageResource(device.type.image)
        binding.deviceIdView.text = device.deviceId.toString()
        binding.deviceNameView.text = device.name
    }

    override fun onFinishInflate() {
        if (!inflated) {
            inflated = true
            val inflater = LayoutInflater.from(context)
            binding = SelectDeviceBinding.inflate(inflater, this, true)
        }
        super.onFinishInflate()
    }
}
