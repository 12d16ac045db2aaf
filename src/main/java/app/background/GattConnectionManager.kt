/*
 * Keeps one BLE GATT link to the device whose advertised id matches the stored authentication
 * device id, and sends writes to it one at a time. start registers a Bluetooth state receiver and
 * a 30 s watchdog (run) on the handler thread. startConnect scans, processScanResult picks the
 * matching advertisement, and connect opens GATT; GattCallbackHandler then discovers services,
 * enables indications and calls onGattReady. Writes go through sendWrite, which keeps one request
 * in flight in pendingWrite and queues the rest in backlog until onCharacteristicWrite releases
 * the next. Most failures end in disconnect, which fails queued writes and by default schedules
 * startConnect 500 ms later.
 */
package app.background

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import app.ble2.BleUuids
import app.config.MobileApp
import app.core.Callback
import app.model2.BleWriteRequest
import app.model2.ConnectType
import app.model2.DeviceType
import app.util.hasAllBluetoothPermissions
import app.util.logDebug
import app.util.logError
import app.util.logNothing
import app.util.rawManufacturerData
import app.util.toHexString

/**
 * Implements Runnable so it can post itself as the 30 s watchdog. connectionStateCallback gets
 * true once the link is ready and false on each notifyDisconnected. bluetoothStateChangedCallback
 * runs after the receiver handles an on or off transition.
 */
class GattConnectionManager(
    private val application: MobileApp,
    private val connectionStateCallback: Callback<Boolean>,
    private val bluetoothStateChangedCallback: Runnable,
    private val handlerThread: HandlerThread
) : Runnable {
    private val scanCallback = ScanCallbackHandler()
    private val stateReceiver = StateChangeReceiver()
    /**
     * Runs the watchdog and reconnect runnables on handlerThread; the delayed scan start, the
     * gatt-ready step and the backlog drain post to the main looper instead.
     */
    private val handler = Handler(handlerThread.looper)
    private var gattCallback = GattCallbackHandler()
    private var keepAliveAction = this::startConnect
    /**
     * A single fixed Runnable instance lets scheduleReconnect cancel an earlier post with
     * removeCallbacks before posting again; it calls keepAliveAction, which is startConnect.
     */
    private val reconnectRunnable = Runnable { keepAliveAction() }
    /**
     * Ensures unregisterReceiver only runs after a matching registerReceiver, across repeated
     * start and stop calls.
     */
    private var receiverRegistered = false

    /**
     * Each of these may be null; startScan returns early when leScanner is null, and the adapter
     * state checks in start and stop then fail.
     */
    private var bluetoothManager: BluetoothManager? = application.getSystemService(BluetoothManager::class.java)
    private var bluetoothAdapter: BluetoothAdapter? =
        bluetoothManager?.adapter
    private var leScanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner

    /**
     * The request whose result onCharacteristicWrite awaits; set just before writeCharacteristic
     * and cleared on completion or disconnect.
     */
    var pendingWrite: BleWriteRequest? = null
    /**
     * Writes queued while writeInProgress is true, sent in FIFO order, one per successful write
     * callback; disconnect completes each with false before emptying it, and onGattReady empties
     * it.
     */
    var backlog: MutableList<BleWriteRequest> = mutableListOf()
        private set
    /**
     * Elapsed-realtime ms of the last incoming data or of onGattReady; run disconnects a connected
     * link when this is more than 30000 ms old.
     */
    var lastReceiveTime: Long = 0
    var connecting: Boolean = false
    /**
     * Set in connect; run treats connecting for over 30000 ms as a timeout.
     */
    private var connectStartTime: Long = 0
    /**
     * Set at scan start and on each accepted scan result; run restarts a scan that has had no
     * result for 600000 ms.
     */
    private var lastScanTime: Long = 0
    var writeInProgress: Boolean = false
    private var running: Boolean = false
    private var scanning: Boolean = false
    /**
     * Read by onGattReady: a reconnect within 60000 ms of this time skips the long packet.
     */
    private var lastDisconnectTime: Long = 0
    var connected: Boolean = false
    var gatt: BluetoothGatt? = null

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Scanning only happens between start and stop; lastReceiveTime is cleared before any new
        // link.
        if (!running) return
        lastReceiveTime = 0
        val scanner = leScanner ?: return
        // Stops an earlier scan first so the same scanCallback is not started twice.
        stopScan()
        try {
            logDebug("Scanning")
            scanning = true
            lastScanTime = SystemClock.elapsedRealtime()
            // The scan itself starts after a short delay, unless it was stopped meanwhile
            Handler(Looper.getMainLooper()).postDelayed({
                if (scanning) {
                    // Filters match advertisements by exact device name; one match per
                    // advertisement with aggressive matching is requested.
                    scanner.startScan(
                        mutableListOf(
                            ScanFilter.Builder().setDeviceName("MI6BLE").build(),
                            ScanFilter.Builder().setDeviceName("GPSOBD").build(),
                        ),
                        ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .build(),
                        scanCallback
                    )
                }
            }, 500)
        } catch (ex: Exception) {
            logError("Error starting le scan", ex)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        logNothing()
        try {
            leScanner?.stopScan(scanCallback)
        } catch (ex: Exception) {
            logError("Error stopping le scan", ex)
        }
        scanning = false
    }

    private fun processScanResult(result: ScanResult){
        // Results still delivered after stopScan are ignored.
        if (!scanning) return
        lastScanTime = SystemClock.elapsedRealtime()

        val scanRecord = result.scanRecord ?: return
        val deviceName = scanRecord.deviceName ?: return
        val type = when (deviceName) {
            "MI6BLE" -> DeviceType.GPSAUGE_MI6_BLE
            "GPSOBD" -> DeviceType.GPSAUGE_OBD
            else -> return
        }
        // isConnectable exists from API 26; from there on, non-connectable advertisements are
        // skipped for types that need a GATT connection.
        if (type.connectType == ConnectType.BLE_CONNECT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (!result.isConnectable) return
        val data = scanRecord.rawManufacturerData() ?: return
        // The first three bytes hold the id, so shorter data is ignored. For bytes 0x12 0x34 0x56
        // the combined value 0x123456 shifted right by 4 gives 0x12345, i.e. 74565.
        if (data.size < 3) return
        // The device id is held in the upper 20 bits of the first three bytes
        val id = (((data[0].toInt() and 0xFF) shl 16) or
                ((data[1].toInt() and 0xFF) shl 8) or
                (data[2].toInt() and 0xFF)) shr 4
        // The name is the bytes after the id up to the first 0x00 or 0xFF, decoded as a String;
        // for 'A','B',0x00 it is "AB". A blank result falls back to the type name plus the id.
        var name = String(data.sliceArray(3 until data.size).takeWhile { it != 0.toByte() && it != 255.toByte() }.toByteArray())
        if (name.isBlank()) name = type.typeName + " " + id
        logDebug("$type $id $name")
        // The scan stops before connect, so a later result for the same id cannot start a second
        // connection.
        if (id == application.serviceLocator.settings.head().getAuthentication().getDeviceId()) {
            logDebug("Found Device to connect")
            stopScan()
            connect(result.device)
        }
    }

    /**
     * With sendSound the 9-byte packet goes first; both go through the write queue, so the 5-byte
     * packet lands in backlog while the first write is in flight.
     */
    private fun sendKeepAlive(sendSound: Boolean) {
        if (sendSound)
            sendLongPacket()
        sendShortPacket()
    }

    /**
     * Fixed 5-byte packet, sent as the keep-alive by run and by onGattReady.
     */
    private fun sendShortPacket() {
        val data = ByteArray(5)
        enqueueWrite(data)
    }

    /**
     * Fixed 9-byte packet, sent only from sendKeepAlive when sendSound is true.
     */
    private fun sendLongPacket() {
        val data = ByteArray(9)
        enqueueWrite(data)
    }

    /**
     * Does nothing while already running. The watchdog is removed before reposting so only one 30
     * s chain exists. A scan starts at once only if the adapter is on; otherwise the receiver's
     * STATE_ON or the next watchdog tick starts it.
     */
    fun start(){
        logNothing()
        if (running) return
        running = true
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (!receiverRegistered) {
            receiverRegistered = true
            application.registerReceiver(stateReceiver, filter)
        }

        if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON)
            startConnect()
        handler.removeCallbacks(this)
        handler.postDelayed(this, 30000)
        // Hands this manager to application.flutter via setImtpWriter on every start.
        application.flutter.setImtpWriter(this)
    }

    /**
     * Reports the link down and stops any scan before a fresh scan; called by the watchdog, the
     * state receiver and reconnectRunnable.
     */
    fun startConnect() {
        resetConnection()
        startScan()
    }

    /**
     * Clearing running first makes the watchdog and any later startScan return early;
     * disconnect(false) skips scheduling a reconnect.
     */
    fun stop(){
        logNothing()
        running = false
        stopScan()
        if (receiverRegistered) {
            receiverRegistered = false
            application.unregisterReceiver(stateReceiver)
        }
        if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON)
            disconnect(false)
        handler.removeCallbacks(this)
    }

    /**
     * Reports the link as down and stops scanning without closing gatt; disconnect is the call
     * that releases the GATT handle.
     */
    fun resetConnection() {
        notifyDisconnected()
        stopScan()
    }

    /**
     * autoConnect false requests a direct connection; the returned handle is stored at once so
     * disconnect or the watchdog timeout can close it before any state callback.
     */
    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        logDebug("Connecting to GPSauge ${device.address}")
        connecting = true
        connectStartTime = SystemClock.elapsedRealtime()
        gatt = device.connectGatt(application, false, gattCallback)
    }

    /**
     * Clears stale queue state, then 500 ms later on the main looper, if still connected, sends
     * the keep-alive and reports true. Example: a link dropped 20000 ms ago gives 20000 > 60000
     * false, so only the 5-byte packet goes out.
     */
    @Synchronized
    fun onGattReady(){
        lastReceiveTime = SystemClock.elapsedRealtime()
        backlog.clear()
        writeInProgress = false
        val sendSound = SystemClock.elapsedRealtime() - lastDisconnectTime > 60000
        logDebug("GPSauge connected")
        Handler(Looper.getMainLooper()).postDelayed({
            if (connected) {
                sendKeepAlive(sendSound)
                connectionStateCallback.onResult(true)
            }
        }, 500)
    }

    /**
     * Queued and pending writes complete with false before listeners hear of the disconnect; the
     * handle is closed after disconnect and nulled last, so a later sendWrite finds no link. With
     * restart true a reconnect is posted 500 ms out.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun disconnect(restart: Boolean = true) {
        try {
            gatt?.disconnect()
        } catch (ex: Exception){
            logError("Error disconnecting gatt", ex)
        }
        connected = false
        lastDisconnectTime = SystemClock.elapsedRealtime()
        writeInProgress = false
        backlog.forEach { it.complete(false) }
        pendingWrite?.complete(false)
        pendingWrite = null
        backlog.clear()
        if (restart) {
            scheduleReconnect()
        }
        notifyDisconnected()
        try {
            gatt?.close()
        } catch (ex: Exception){
            logError("Error closing gatt", ex)
        }
        gatt = null
    }

    fun notifyDisconnected() {
        logDebug( "GPSauge disconnected")
        connectionStateCallback.onResult(false)
    }

    /**
     * Each incoming payload goes to Flutter first, then to the GPS data source.
     */
    fun onDataReceived(data: ByteArray) {
        application.flutter.sendImtpData(data)
        application.serviceLocator.gpsDataSource.processData(data)
    }

    /**
     * Repeated calls collapse into one startConnect, 500 ms after the last call.
     */
    fun scheduleReconnect() {
        handler.removeCallbacks(reconnectRunnable)
        handler.postDelayed(reconnectRunnable, 500)
    }

    /**
     * Reposts itself before the checks. Connecting over 30000 ms disconnects (e.g. started at
     * 100000, now 131000: 31000 > 30000); a connected link silent over 30000 ms disconnects; a
     * scan with no result for 600000 ms restarts; an idle manager starts connecting.
     */
    override fun run() {
        if (!running) return
        handler.postDelayed(this, 30000)

        if (connecting) {
            if (SystemClock.elapsedRealtime() - connectStartTime > 30000) {
                logDebug("Timeout connecting")
                disconnect()
            }
        } else if (connected || scanning) {
            if (connected && SystemClock.elapsedRealtime() - lastReceiveTime > 30000) {
                logDebug("Device receive timeout")
                disconnect()
            }
            if (scanning && SystemClock.elapsedRealtime() - lastScanTime > 600000) {
                startConnect()
            }
        } else {
            startConnect()
        }

        logDebug("Send IMTP KeepAlive")
        // Checked after the timeouts, so a link dropped above gets no keep-alive this tick.
        if (connected) {
            sendShortPacket()
        }
    }

    /**
     * Checks run in order: permissions, connection, busy flag, then handle, service and
     * characteristic. Each failure after the permission check disconnects, which clears
     * writeInProgress and fails the backlog. The backlog drain re-enters this method under the
     * same monitor.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun sendWrite(data: BleWriteRequest) {
        logDebug("sendWrite called ${data.data.toHexString()}")
        // Returns without changing any state when permissions are missing.
        if (!application.hasAllBluetoothPermissions()) {
            logDebug("No bluetooth permissions")
            return
        }
        if (!connected) {
            logDebug("Gatt not connected")
            disconnect()
            return
        }
        if (writeInProgress) {
            logDebug("Currently writing -> Adding to backlog")
            backlog.add(data)
            return
        }
        // Set before the lookups below; each failure path resets it through disconnect.
        writeInProgress = true
        val gattInstance = gatt
        if (gattInstance == null) {
            logDebug("")
            disconnect()
            return
        }
        val service = gattInstance.getService(BleUuids.serviceUuid)
        if (service == null) {
            logDebug("No service")
            logDebug("Service not found")
            disconnect()
            return
        }
        val characteristic = service.getCharacteristic(BleUuids.characteristicUuid)
        if (characteristic == null) {
            logDebug("Characteristic not found")
            disconnect()
            return
        }
        logDebug("Send Write ${data.data.toHexString()}")
        pendingWrite = data
        try {
            // API 33 and up returns a status code, older levels a boolean; both become accepted.
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                gattInstance.writeCharacteristic(
                    characteristic, data.data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                ) == BluetoothStatusCodes.SUCCESS
            else {
                @Suppress("DEPRECATION")
                characteristic.value = data.data
                @Suppress("DEPRECATION")
                gattInstance.writeCharacteristic(characteristic)
            }
            // A write the stack refuses gets no callback, so it fails here like a failed write
            if (!accepted) disconnect()
        } catch (ex: Exception) {
            logError("Error sending write", ex)
            disconnect()
        }
    }

    /**
     * Wraps raw bytes in a BleWriteRequest with null as its second argument and sends it like any
     * other write.
     */
    fun enqueueWrite(data: ByteArray) {
        sendWrite(BleWriteRequest(data, null))
    }

    /**
     * Only ACTION_STATE_CHANGED matters: STATE_ON starts a scan, STATE_OFF or STATE_TURNING_OFF
     * resets; other states return before bluetoothStateChangedCallback runs.
     */
    inner class StateChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                    // Int.MIN_VALUE as the default matches no state, so a missing extra falls to
                    // else.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                    when (state) {
                        BluetoothAdapter.STATE_ON -> startConnect()
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF ->
                            resetConnection()
                        else -> return
                    }
                    bluetoothStateChangedCallback.run()
                }
            }
        }
    }

    inner class ScanCallbackHandler : ScanCallback() {
        /**
         * Failures are only logged; scanning stays true, so the watchdog restarts the scan once
         * lastScanTime is over 600000 ms old.
         */
        override fun onScanFailed(errorCode: Int) {
            logDebug("Error during scan $errorCode")
        }

        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result != null) {
                processScanResult(result)
            }
        }
    }

    inner class GattCallbackHandler : BluetoothGattCallback() {
        /**
         * The read, MTU, PHY, RSSI, reliable-write and service-changed callbacks only call
         * logNothing; link handling lives in the connection, discovery, change, write and
         * descriptor-write callbacks.
         */
        override fun onDescriptorRead(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
            value: ByteArray
        ) {
            logNothing()
        }

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            logDebug("called with: gatt = $gatt, status = $status, newState = $newState")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        logDebug("Connected")
                        connecting = false
                        connected = true
                        this@GattConnectionManager.gatt = gatt
                        if (gatt != null && gatt.discoverServices())
                            return
                        gatt?.disconnect()
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        logDebug("Disconnected")
                        connecting = false
                        gatt?.close()
                    }

                    else -> return
                }
            } else {
                logDebug("Not success")
                connecting = false
                gatt?.disconnect()
                gatt?.close()
            }
            connected = false
            this@GattConnectionManager.gatt = null
            scheduleReconnect()
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            logNothing()
            val builder = StringBuilder()
            gatt!!.services.forEach {
                builder.append("\n")
                builder.append("Service: ")
                builder.append(it.uuid)
                builder.append("\n")
                it.characteristics.forEach { char ->
                    builder.append("- ")
                    builder.append(char.uuid)
                    builder.append("\n")
                    char.descriptors.forEach { desc ->
                        builder.append("-- ")
                        builder.append(desc.uuid)
                        builder.append("\n")
                    }
                }
            }
            logDebug(builder)

            val service = gatt.getService(BleUuids.serviceUuid)
            if (service == null) {
                logDebug("Service not found")
                disconnect()
                return
            }
            val characteristic = service.getCharacteristic(BleUuids.characteristicUuid)
            if (characteristic == null) {
                logDebug("Characteristic not found")
                disconnect()
                return
            }
            // Named infix and binds tighter than != in Kotlin, so this reads (properties and
            // PROPERTY_WRITE) != 0.
            val supportsWrite = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
            val supportsIndicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
            if (supportsWrite && supportsIndicate) {
                val notify = gatt.setCharacteristicNotification(characteristic,true)
                if (!notify) {
                    logDebug("Unable to enabel Notification")
                    disconnect()
                    return
                }
                val descriptor = characteristic.getDescriptor(BleUuids.descriptorUuid)
                if (descriptor == null) {
                    logDebug("Descriptor not found")
                    disconnect()
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(descriptor)
                }
                onGattReady()
            } else {
                disconnect()
            }
        }

        /**
         * Form with the value passed in; forwards the bytes and refreshes lastReceiveTime for the
         * 30 s receive timeout.
         */
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            logDebug("onCharacteristicChanged() called with: gatt = $gatt, characteristic = $characteristic, value = ${value.toHexString()}")
            onDataReceived(value)
            lastReceiveTime = SystemClock.elapsedRealtime()
        }

        /**
         * Older form that reads characteristic.value; handled the same way as the form above.
         */
        @Deprecated("")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            logDebug("onCharacteristicChanged ${characteristic?.uuid} ${characteristic?.value?.toHexString()}")
            characteristic?.let {
                @Suppress("DEPRECATION")
                val data = it.value
                onDataReceived(data)
                lastReceiveTime = SystemClock.elapsedRealtime()
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            logNothing()
        }

        @Deprecated("")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            logNothing()
        }

        /**
         * Success completes pendingWrite with true, then 10 ms later on the main looper, under the
         * manager's monitor, clears writeInProgress and sends the next backlog entry, which sets
         * the flag again. Any other status fails pendingWrite and disconnects, failing the backlog
         * too.
         */
        @Deprecated("")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            logDebug("called with: gatt = $gatt, characteristic = $characteristic, status = $status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                pendingWrite?.complete(true)
                pendingWrite = null
                Handler(Looper.getMainLooper()).postDelayed({
                    synchronized(this@GattConnectionManager) {
                        writeInProgress = false
                        backlog.removeFirstOrNull()?.also {
                            sendWrite(it)
                        }
                    }
                }, 10)
            } else {
                pendingWrite?.complete(false)
                pendingWrite = null
                disconnect()
            }
        }

        @Deprecated("")
        override fun onDescriptorRead(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            logNothing()
        }

        /**
         * A failed indication descriptor write tears the link down; success needs nothing since
         * onGattReady already ran.
         */
        @Deprecated("")
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            logDebug("onDescriptorWrite() called with: gatt = $gatt, descriptor = $descriptor, status = $status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnect()
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            logNothing()
        }

        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            logNothing()
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            logNothing()
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            logNothing()
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            logNothing()
        }

        override fun onServiceChanged(gatt: BluetoothGatt) {
            logNothing()
        }
    }
}
