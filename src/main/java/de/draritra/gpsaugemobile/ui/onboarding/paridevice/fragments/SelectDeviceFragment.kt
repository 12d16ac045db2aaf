/*
 * Runs a Bluetooth LE scan limited to two advertised device names and builds a list of the devices
 * it finds, alongside a once-a-second poll that adds a cable-bound device whose id is reported by
 * the app's flutter bridge. onResume schedules the poll after 1 s and the scan after 4 s; onPause
 * sets `paused`, removes both tasks and stops the scan, so the two runnables do nothing between
 * pause and resume. Scan results go through ScanResultCallback into processScanResult, which edits
 * the shared `devices` list that the adapter displays. Picking a row calls onResult, which asks
 * the onboarding view model to fetch requirements; its `devices` LiveData then drives navigation
 * and the connect call on the BLE view model.
 */
package de.draritra.gpsaugemobile.ui.onboarding.paridevice.fragments

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import app.background.SerialPortManager
import app.ble2.BleDevice
import app.ble2.BleViewModel
import de.draritra.gpsaugemobile.R
import app.config.MobileApp
import app.config.SettingsKeys
import app.config.TabDevice
import de.draritra.gpsaugemobile.ui.onboarding.welcome.WelcomeActivity
import app.core.Callback
import app.core.Event
import app.core.LazyViewModelFactory
import app.devices.DeviceListAdapter
import jp.wasabeef.recyclerview.animators.SlideInRightAnimator
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import ui.loading.LoadingDialog
import app.model2.ConnectType
import app.model2.DeviceType
import app.permission.LoadState
import app.requirements.GetDeviceRequirementsModel
import app.util.logError
import app.util.logNothing
import app.util.logWarning
import app.util.navigateIfActionExists
import app.util.rawManufacturerData
import app.util.showErrorSnackbar
import app.viewbinding.RecyclerListBinding
import app.viewmodel.DeviceViewModel

class SelectDeviceFragment : Fragment(R.layout.fragment_select_device), Callback<BleDevice> {

    /**
     * Scoped to the activity rather than the fragment, so its `deviceType` (used to filter scan
     * results and to pick the adapter's mode) and its connection outlive this screen.
     */
    private val deviceViewModel: BleViewModel by lazy {
        ViewModelProviders.of(requireActivity(), LazyViewModelFactory { BleViewModel(requireActivity().application) })
            .get(BleViewModel::class.java)
    }

    /**
     * Scoped to this fragment; besides loading/devices/errors it carries `deviceId`, which
     * startScan uses as the time the scan first started.
     */
    private val onboardingViewModel: DeviceViewModel by lazy { ViewModelProviders.of(this, LazyViewModelFactory { DeviceViewModel(requireActivity().application) }).get(DeviceViewModel::class.java) }

    /**
     * The same list instance is handed to the adapter in onCreate and edited in place, so every
     * change here is followed by an adapter notify call.
     */
    private val devices: MutableList<BleDevice> = mutableListOf()
    private val scanCallback = ScanResultCallback()

    private lateinit var adapter: DeviceListAdapter

    private var binding: RecyclerListBinding? = null

    /**
     * Bound to the main looper, so the scan-start and poll runnables run on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val startScanTask = Runnable { startScan() }
    private val pollTask = Runnable { pollDevices() }
    
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bleScanner: BluetoothLeScanner? = null

    private var heartbeat: SerialPortManager? = null
    private var app: MobileApp? = null
    private var observersAttached: Boolean = false
    private var loadingDialogRef: WeakReference<LoadingDialog>? = null
    private var paused = false

    /**
     * When observers are already attached, the current values are replayed by calling the handlers
     * directly instead of registering a second set of observers.
     */
    private fun observeViewModel() {
        if (observersAttached) {
            val isLoading = onboardingViewModel.loading.value
            if (isLoading != null) {
                onLoadingChanged(isLoading)
            }

            val device = onboardingViewModel.devices.value
            if (device != null) {
                onRequirementsResponseChanged(device)
            }

            val error = onboardingViewModel.errors.value
            if (error != null) {
                onErrorChanged(error)
            }

            return
        }
        observersAttached = true

        // Observers are tied to the view lifecycle and are removed with the view, which is why
        // onDestroyView resets observersAttached.
        onboardingViewModel.loading.observe(viewLifecycleOwner, ::onLoadingChanged)
        onboardingViewModel.devices.observe(viewLifecycleOwner, ::onRequirementsResponseChanged)
        onboardingViewModel.errors.observe(viewLifecycleOwner, ::onErrorChanged)
    }

    @SuppressLint("MissingPermission", "NotifyDataSetChanged")
    private fun startScan() {
        if(paused) {
            return
        }

        // Set only while null, so the 5-second footer timer in pollDevices counts from the first
        // scan this view model saw, not from each restart.
        if(onboardingViewModel.deviceId == null) {
            onboardingViewModel.deviceId = SystemClock.elapsedRealtime()
        }

        // Each (re)start empties the list, so devices seen before a pause have to advertise again
        // to reappear.
        devices.clear()
        adapter.notifyDataSetChanged()

        // Without a scanner the method returns here and the title is not updated.
        val bleScannerVal = bleScanner ?: return
        // Any running scan with the same callback is stopped first, so the callback is not
        // registered twice.
        stopScan()

        try {
            val filters: MutableList<ScanFilter> = ArrayList()
            filters.add(
                ScanFilter.Builder().setDeviceName("MI6BLE").build()
            )

            filters.add(
                ScanFilter.Builder().setDeviceName("GPSOBD").build()
            )

            // Low-latency scanning that reports every matching advertisement and accepts a match
            // after a single advertisement.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build()

            bleScannerVal.startScan(filters, settings, scanCallback)
        }
        catch (ex: java.lang.Exception) {
            // A failed start is only logged; the title below is still refreshed.
            logError("Error starting le scan", ex)
        }

        updateTitle()
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        try {
            bleScanner?.stopScan(scanCallback)
        }
        catch (ex: java.lang.Exception) {
            logError("Error stopping le scan", ex)
        }
    }

    private fun updateTitle() {
        if(devices.isEmpty()) {
            binding?.titleText?.setText(R.string.tutorial_select_device_title_searching)
        }
        else {
            binding?.titleText?.setText(R.string.tutorial_select_device_title_found)
        }
    }

    /**
     * Reposts itself every second while not paused, so each onResume starts exactly one chain and
     * onPause ends it by removing the pending task.
     */
    private fun pollDevices() {
        if(paused) {
            return
        }

        val connectedDeviceId = app?.gpsAugeTabFlutter?.connectedDeviceId
        if (connectedDeviceId != null) {
            // An id of 0 means no cable device, and the bridge value is cleared so it is not
            // checked again.
            val deviceId = connectedDeviceId.toInt()
            if (deviceId == 0) {
                app?.gpsAugeTabFlutter?.connectedDeviceId = null
            }
            else {
                // A scanned entry with the same id is converted to the cable type, and its
                // ScanResult is dropped; an entry that is already the cable type is left alone.
                var device = devices.firstOrNull { x -> x.deviceId == deviceId }
                if (device == null) {
                    device = BleDevice(deviceId, getString(R.string.cable_bound), DeviceType.GPSAUGE_MI6_BLE_CABLE, null)
                    devices.add(device)
                    // The position just past the last device is also refreshed after an insert.
                    adapter.notifyItemInserted(devices.size - 1)
                    adapter.notifyItemChanged(devices.size)
                    updateTitle()
                }
                else if(device.type != DeviceType.GPSAUGE_MI6_BLE_CABLE) {
                    device.type = DeviceType.GPSAUGE_MI6_BLE_CABLE
                    device.name = getString(R.string.cable_bound)
                    device.result = null
                    adapter.notifyItemChanged(devices.indexOf(device))
                }
            }
        } else {
            // With no id known yet, a tablet in MI6 BLE mode asks the bridge for one; any answer
            // is read on a later poll.
            if (TabDevice.isTabDevice() && deviceViewModel.deviceType == DeviceType.GPSAUGE_MI6_BLE) {
                app?.flutter?.requestConnectedDeviceId()
            }
        }

        //refresh every second
        handler.postDelayed(pollTask, 1000)

        // Show the footer after 5 seconds of search
        val scanStartTime = onboardingViewModel.deviceId
        // For example, a scan starting at 10000 ms and a poll at 15001 ms gives 5001 > 5000, so
        // the footer is shown; the showFooter flag ensures it is inserted only once.
        if (scanStartTime != null) {
            if ((SystemClock.elapsedRealtime() - scanStartTime) > 5000L) {
                if (!adapter.showFooter) {
                    adapter.showFooter = true
                    adapter.notifyItemInserted(devices.size + 1)
                }
            }
        }
    }

    /**
     * Drops any result without a scan record, without one of the two filtered names, of a
     * different type from the one selected in the BLE view model, or with fewer than three bytes
     * of manufacturer data.
     */
    private fun processScanResult(result: ScanResult) {
        val data = result.scanRecord ?: return
        val deviceType = when (data.deviceName ?: return) {
            "MI6BLE" -> DeviceType.GPSAUGE_MI6_BLE
            "GPSOBD" -> DeviceType.GPSAUGE_OBD
            else -> return
        }

        if (deviceType != deviceViewModel.deviceType) {
            return
        }

        // `isConnectable` needs API 26, so on older versions non-connectable advertisements of
        // BLE-connect types are not filtered out.
        if (deviceType.connectType == ConnectType.BLE_CONNECT && Build.VERSION.SDK_INT >= 26 && !result.isConnectable) return // depends on Android Specs

        val info = data.rawManufacturerData() ?: return

        if(info.size < 3) {
            return
        }

        // The first three bytes form a 24-bit value and the low 4 bits are dropped: bytes 0x12
        // 0x34 0x56 give 0x123456, shifted right by 4 to 0x12345 = 74565.
        val deviceId = ((info[0].toUByte().toInt() shl 16) or (info[1].toUByte().toInt() shl 8) or info[2].toUByte().toInt()) shr 4

        // Bytes from index 3 onward form the name until a 0x00 or 0xFF byte ends it; for example
        // 'A','B',0x00 yields "AB".
        val nameBytes = mutableListOf<Byte>()
        for ((i, byte) in info.withIndex()) {
            if(i < 3) {
                continue
            }

            when(byte.toUByte().toInt()) {
                0 -> break
                0xFF -> break
                else -> nameBytes.add(byte)
            }
        }

        var name: String = String(nameBytes.toByteArray(), StandardCharsets.UTF_8)
        // An empty or whitespace-only name falls back to the type name plus the id, for example
        // "<typeName> 74565".
        if(name.isBlank()) {
            name = deviceType.typeName + " " + deviceId
        }


        // Devices are matched by id, so repeated advertisements update one row; a cable-bound
        // entry keeps its name.
        var device = devices.firstOrNull { x -> x.deviceId == deviceId }
        if (device != null) {
            if(device.name != name && device.type != DeviceType.GPSAUGE_MI6_BLE_CABLE) {
                device.name = name
                adapter.notifyItemChanged(devices.indexOf(device))
            }
        }
        else {
            // New scanned devices keep their ScanResult, unlike the cable entries created in
            // pollDevices.
            device = BleDevice(deviceId, name, deviceType, result)
            devices.add(device)
            adapter.notifyItemInserted(devices.size - 1)
            adapter.notifyItemChanged(devices.size)
            updateTitle()
        }
    }

    private fun navigateToLogin() {
        findNavController().navigateIfActionExists(
            R.id.action_selectDeviceFragment_to_loginFragment_,
            bundleOf("select_device" to true)
        )
    }

    private fun resetAndReturnToWelcome() {
        // Clear the saved app mode
        val prefs = requireContext().getSharedPreferences(
            SettingsKeys.deviceSwitchPrefsName,
            Context.MODE_PRIVATE
        )
        // commit() writes synchronously, so the mode key is already removed when the new activity
        // starts and this one finishes.
        prefs.edit()
            .remove(SettingsKeys.appModeKey)
            .commit()
        // Navigate back to WelcomeActivity
        startActivity(Intent(requireContext(), WelcomeActivity::class.java))
        activity?.finish()
    }

    private fun showManualConnectDialog() {
        // Choosing OK goes to the login screen with the `select_device` flag set; Cancel only
        // closes the dialog.
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(R.string.notice)
            .setMessage(R.string.explanation_connect_manually)
            .setPositiveButton(R.string.ok) { _, _ -> navigateToLogin() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun onErrorChanged(event: Event<Exception>) {
        // A snackbar is shown only when the event carries an exception.
        logNothing()
        val error = event.value
        if (error != null) {
            showErrorSnackbar(error)
        }
    }

    /**
     * The dialog is held weakly; a new one is created when none exists or the old one has been
     * collected, and `false` marks it complete and drops the reference.
     */
    private fun onLoadingChanged(event: Boolean) {
        if (event) {
            val loadingRef = loadingDialogRef

            if(loadingRef == null || loadingRef.get() == null) {
                loadingDialogRef = WeakReference(LoadingDialog(requireContext()))
            }

            loadingDialogRef?.get()?.updateState(LoadState.LOADING)
        } else {
            loadingDialogRef?.get()?.updateState(LoadState.COMPLETE)
            loadingDialogRef = null
        }
    }

    private fun showNoDevicesDialog() {
        val builder: androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(R.string.notice)
            .setMessage(Html.fromHtml(getString(R.string.explanation_no_devices_found)))
            .setPositiveButton(R.string.ok, null)

        val alert = builder.show()

        // The message view exists only after show(), and setting LinkMovementMethod on it makes
        // links in the HTML text clickable.
        val message = alert.findViewById<View>(android.R.id.message) as TextView?
        message?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun onRequirementsResponseChanged(event: Event<GetDeviceRequirementsModel>) {
        val model = event.value

        if (model != null) {
            // Cable-bound devices go to the naming step and all others to the connect step; in
            // both cases connect is then called with the fetched response.
            if(model.device.type == DeviceType.GPSAUGE_MI6_BLE_CABLE) {
                findNavController().navigateIfActionExists(
                    R.id.action_selectDeviceFragment_to_enterDeviceNameFragment
                )
            }
            else {
                findNavController().navigateIfActionExists(
                    R.id.action_selectDeviceFragment_to_connectDeviceFragment
                )
            }

            deviceViewModel.connect(model.device, model.response)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        app = (requireActivity().application as MobileApp)
        // A stale cable id from earlier use is cleared so the poll starts from a fresh request.
        app?.gpsAugeTabFlutter?.connectedDeviceId = null

        val bluetoothManager = requireContext().getSystemService(BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager.adapter

        bleScanner = bluetoothAdapter?.bluetoothLeScanner

        // The adapter is created here rather than with the view, so it and the device list survive
        // view recreation; it also receives the three dialog and reset actions used by its rows.
        adapter = DeviceListAdapter(devices, this, deviceViewModel.deviceType, ::showNoDevicesDialog, ::showManualConnectDialog, ::resetAndReturnToWelcome)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is dropped with the view, so updateTitle does nothing until the next
        // onViewCreated.
        binding = null
        observersAttached = false
    }

    override fun onPause() {
        logNothing()
        heartbeat?.stop()
        heartbeat = null

        // Setting paused before removing the tasks makes any runnable that still gets through
        // return at once.
        paused = true
        handler.removeCallbacks(startScanTask)
        handler.removeCallbacks(pollTask)

        stopScan()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // The scan starts 4 s after resume, while polling starts after 1 s.
        handler.postDelayed(startScanTask, 4000)
        handler.postDelayed(pollTask, 1000)

        app?.let {
            // A new SerialPortManager is created on each resume, but it is started only on a
            // tablet in MI6 BLE mode; onPause stops and drops it either way.
            heartbeat = SerialPortManager(it)

            if(TabDevice.isTabDevice() && deviceViewModel.deviceType == DeviceType.GPSAUGE_MI6_BLE) {
                heartbeat?.start()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = RecyclerListBinding.bind(view)
        binding?.apply {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            recyclerView.itemAnimator = SlideInRightAnimator()
        }

        observeViewModel()
    }

    /**
     * Called by the adapter when the user picks a device; a null value is ignored.
     */
    override fun onResult(value: BleDevice?) {
        if (value != null) {
            onboardingViewModel.fetchInfo(value)
        }
    }

    /**
     * Only single results are processed; batched results are ignored and scan failures are only
     * logged with their error code.
     */
    inner class ScanResultCallback : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result != null) processScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {}

        override fun onScanFailed(errorCode: Int) {
            logWarning("Scan Failed with error: $errorCode")
        }
    }
}
