/*
 * Keeps a Bluetooth LE scan running and passes each advertisement that has a scan record to a
 * ResultListener, with the device address uppercased. start() sets the running flag, registers a
 * receiver for adapter state changes, starts the scan if the adapter is on, and starts the service
 * locator's tag scanner; stop() undoes these steps. The receiver starts or stops the scan as the
 * adapter turns on or off. checkScanStatus() restarts the scan once more than two minutes pass
 * without a result, using the lastScanTime that the scan callback refreshes.
 */
package app.background

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import app.config.MobileApp
import app.util.hasBluetoothScanAndConnect
import app.util.logDebug
import app.util.logError
import java.util.Locale

class BleScanner(private val application: MobileApp, val handler: ResultListener) {
    private val stateReceiver = StateReceiver()
    private var receiverRegistered = false
    private var running = false

    private val scanCallback = ScanResultCallback()
    private var leScanner: BluetoothLeScanner? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothManager: BluetoothManager? = null

    /**
     * Elapsed-realtime milliseconds of the latest result with a scan record, or of the latest
     * start() with the adapter on; zero before either.
     */
    private var lastScanTime = 0L

    init {
        bluetoothManager = application.getSystemService(BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager?.adapter
        // This can be null while the adapter is off, so startScan asks the adapter again before
        // scanning.
        leScanner = bluetoothAdapter?.bluetoothLeScanner
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Stopping first means a restart never leaves the same callback registered twice.
        stopScan()

        if (!application.hasBluetoothScanAndConnect()) {
            logDebug("Doesn't have bluetooth scan permissions")
            return
        }

        try {
            if (leScanner == null) {
                logDebug("LE Scanner is null")
                leScanner = bluetoothAdapter?.bluetoothLeScanner
            }

            // An empty filter matches every device, and a report delay of zero delivers results
            // one by one to onScanResult rather than in batches.
            leScanner?.startScan(
                mutableListOf(ScanFilter.Builder().build()),
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setReportDelay(0L)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .build(),
                scanCallback
            )

            logDebug("Scan Started")
        } catch (ex: Exception) {
            logError("Error starting le scan", ex)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        try {
            leScanner?.stopScan(scanCallback)
        } catch (ex: Exception) {
            logError("Error stopping le scan", ex)
        }
    }

    fun checkScanStatus() {
        logDebug("BluetoothService: Check running")
        if (!running) {
            logDebug("Not Started")
            return
        }

        if (bluetoothAdapter == null || bluetoothAdapter?.state != BluetoothAdapter.STATE_ON) {
            logDebug("Not On")
            return
        }

        // Restart the scan if nothing was received for two minutes
        val currentTime = SystemClock.elapsedRealtime()
        // Example: with lastScanTime at 1,000,000 and now 1,130,000, the gap of 130,000 exceeds
        // 120,000 and the scan restarts; at 1,100,000 it is left alone. startScan does not update
        // lastScanTime, so later checks keep restarting until a result arrives.
        if (currentTime - lastScanTime > 120000L) {
            logDebug("Start Scan")
            startScan()
        } else {
            logDebug("Did Receive in timeout")
        }
    }

    fun start() {
        running = true

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The flag keeps repeated start() calls from registering the receiver more than once, and
        // it lets stop() unregister it only when it is registered.
        if (!receiverRegistered) {
            receiverRegistered = true
            application.registerReceiver(stateReceiver, filter)
        }

        if (bluetoothAdapter != null && bluetoothAdapter?.state == BluetoothAdapter.STATE_ON) {
            // Resetting the timestamp gives the new scan a full two minutes before checkScanStatus
            // restarts it.
            lastScanTime = SystemClock.elapsedRealtime()
            startScan()
        }

        application.serviceLocator.tagScanner.start()
    }

    fun stop() {
        running = false

        if (receiverRegistered) {
            receiverRegistered = false
            application.unregisterReceiver(stateReceiver)
        }

        if (bluetoothAdapter != null && bluetoothAdapter?.state == BluetoothAdapter.STATE_ON) {
            stopScan()
        }

        application.serviceLocator.tagScanner.stop()
    }

    interface ResultListener {
        fun onDeviceFound(address: String, rssi: Int, scanRecord: ByteArray)
    }

    private inner class StateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // Other states, such as STATE_TURNING_ON or the ERROR default, take no action.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> {
                        // The receiver is registered only between start() and stop(), so adapter
                        // changes start a scan only in that span.
                        startScan()
                    }
                    BluetoothAdapter.STATE_OFF,
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        stopScan()
                    }
                }
            }

        }
    }

    private inner class ScanResultCallback : ScanCallback() {
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            if (results != null) {
                for (result in results) {
                    if (result.scanRecord != null) {
                        // Refreshing the timestamp here is what keeps checkScanStatus from
                        // restarting an active scan.
                        lastScanTime = SystemClock.elapsedRealtime()
                        handler.onDeviceFound(result.device.address.uppercase(Locale.US), result.rssi, result.scanRecord!!.bytes)
                    }
                }
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            if (result.scanRecord != null) {
                lastScanTime = SystemClock.elapsedRealtime()
                handler.onDeviceFound(result.device.address.uppercase(Locale.US), result.rssi, result.scanRecord!!.bytes)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // A failure is only logged; the scan resumes when checkScanStatus finds the two-minute
            // gap exceeded.
            logDebug("Scan Failed With Error Code $errorCode")
        }
    }
}
