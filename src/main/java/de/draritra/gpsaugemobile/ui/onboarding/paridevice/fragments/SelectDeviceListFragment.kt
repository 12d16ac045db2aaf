/*
 * Lists previously found BLE peripherals during onboarding so one can be picked, and records the
 * pick in a view model shared across the activity. onCreate filters the view model's peripherals
 * into a list that backs the adapter, and onViewCreated later attaches that adapter to the
 * recycler view. When the adapter reports an item through onResult, the selection is written into
 * the view model and navigation moves to the name-entry screen.
 */
package de.draritra.gpsaugemobile.ui.onboarding.paridevice.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import app.ble2.BleViewModel
import app.config.MobileApp
import app.core.Callback
import app.core.LazyViewModelFactory
import app.device.DeviceItem
import app.devices.SimpleDeviceAdapter
import app.model2.DeviceType
import app.util.navigateIfActionExists
import app.viewbinding.RecyclerPageBinding
import de.draritra.gpsaugemobile.R

class SelectDeviceListFragment : Fragment(R.layout.fragment_select_device_list),
    Callback<DeviceItem> {

    private val appLazy: Lazy<MobileApp> = lazy {
        requireActivity().application as MobileApp
    }

    /**
     * Scoped to the activity, so other onboarding fragments read the same instance and see the
     * selection written here.
     */
    val viewModel: BleViewModel by lazy {
        ViewModelProviders.of(
            requireActivity(),
            LazyViewModelFactory {
                BleViewModel(requireActivity().application)
            }
        ).get(BleViewModel::class.java)
    }

    private val devices: MutableList<DeviceItem> = mutableListOf()
    private lateinit var binding: RecyclerPageBinding
    private lateinit var adapter: SimpleDeviceAdapter

    private fun setupRecyclerView() {
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
    }

    override fun onResult(model: DeviceItem?) {
        model?.let { deviceItem ->
            viewModel.selectedPeripheral = deviceItem
            // An id with no matching DeviceType falls back to GPSAUGE_MI6_BLE_API.
            viewModel.deviceType = DeviceType.fromDeviceId(deviceItem.deviceId.toInt()) ?: DeviceType.GPSAUGE_MI6_BLE_API
            viewModel.scanDevice = null
            viewModel.requirements = null

            this.findNavController().navigateIfActionExists(
                R.id.action_selectDeviceListFragment_to_enterDeviceNameFragment
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If peripherals is null, the list stays empty and the adapter shows nothing.
        devices.clear()
        // Only known device types that are either not shared or have an extended share
        viewModel.peripherals?.filter {
                // For example, shared 0 is kept, shared 1 with extendedShare "1" is kept, and
                // shared 1 with "0" is dropped.
                DeviceType.fromDeviceId(it.deviceId.toInt()) != null && (it.shared == 0 ||
                            it.extendedShare=="1")
            }?.forEach { devices.add(it) }
        // The adapter is built here so it already exists when onViewCreated calls
        // setupRecyclerView.
        adapter = SimpleDeviceAdapter(devices, this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // binding must be assigned before setupRecyclerView, which reads it.
        binding = RecyclerPageBinding.bind(view)
        setupRecyclerView()
    }
}
