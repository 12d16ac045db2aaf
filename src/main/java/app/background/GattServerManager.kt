/*
 * Runs a BLE peripheral: it advertises, opens a GATT server with one writable, indicatable
 * characteristic, and passes incoming writes on to the app and the GPS data source. start()
 * registers a receiver for adapter state changes, begins advertising and schedules run() as a
 * 30-second keep-alive; stop() undoes these. A GATT server is opened only in the advertising
 * success callback, and every restart closes the old server first. A client counts as connected
 * only after it writes ENABLE_INDICATION_VALUE to the descriptor, not when the link comes up.
 * Outgoing indications go one at a time: extra requests wait in pendingQueue until
 * onNotificationSent releases the next one.
 */
package app.background

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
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
import app.util.hasAllBluetoothPermissions
import app.util.logDebug
import app.util.logNothing
import app.util.logWarning
import app.util.toHexString
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class GattServerManager(
    val application: MobileApp,
    private val connectionStateCallback: Callback<Boolean>,
    private val bluetoothStateChangedCallback: Runnable,
    private val handlerThread: HandlerThread
) : Runnable {
    var gattServer: BluetoothGattServer? = null

    /**
     * Tracks whether stateReceiver is registered, so that start() registers it once and stop()
     * unregisters it only when it is registered.
     */
    private var receiverRegistered = false
    /**
     * The one device that indications are sent to; it is the most recent device to enable
     * indications and is cleared when that device disconnects.
     */
    private var connectedDevice: BluetoothDevice? = null
    /**
     * The request whose indication is in progress; onNotificationSent completes it with true, and
     * a new connection completes it with false.
     */
    var pendingIndication: BleWriteRequest? = null
    /**
     * Set while an indication waits for onNotificationSent; while it is set, sendIndication queues
     * requests instead of sending them.
     */
    var indicationInFlight = false
    /**
     * Gates run(): once it is false, the keep-alive stops rescheduling itself.
     */
    private var running: Boolean = false
    private var connectionCount: Int = 0
    val bluetoothManager: BluetoothManager? = application.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
    /**
     * Uppercase addresses of devices that have enabled indications; adding an address that is
     * already present is how onDeviceConnected ignores a repeated subscription.
     */
    val connectedAddresses: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private val stateReceiver = StateReceiver()

    /**
     * FIFO of requests that arrived while an indication was in flight; it is read and changed
     * while holding this manager's monitor.
     */
    val pendingQueue = mutableListOf<BleWriteRequest>()

    /**
     * Runs the keep-alive run() on the supplied background thread's looper.
     */
    private val handler = Handler(handlerThread.looper)

    /**
     * Maps the raw (not uppercased) device address to the elapsedRealtime of its last disconnect;
     * run() drops entries older than 60 s.
     */
    private val disconnectTimestampMap = ConcurrentHashMap<String, Long>()
    private val advertiseListener = AdvertiseListener()
    val serverCallback: ServerCallback = ServerCallback()


    @SuppressLint("MissingPermission")
    private fun stopAdvertising() {
        logNothing()

        if (!application.hasAllBluetoothPermissions()) {
            return
        }

        connectedDevice = null
        connectedAddresses.clear()
        connectionStateCallback.onResult(false)
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null
        bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseListener) ?: return

        logDebug("Stop advertising")
    }

    private fun onBluetoothOn() {
        startAdvertising()
    }

    private fun onBluetoothOff() {
        stopAdvertising()
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        logNothing()

        if (!application.hasAllBluetoothPermissions()) {
            return
        }

        // The device id is advertised as UTF-8 text in the manufacturer data, so a scanner can
        // identify this phone before it connects.
        val id = application.serviceLocator.settings.head().getAuthentication().getDeviceId()

        connectedDevice = null
        connectedAddresses.clear()
        connectionStateCallback.onResult(false)

        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser ?: return
        // Stops any earlier advertising on the same listener and closes the old server, so that a
        // repeated call restarts from a clean state instead of stacking advertisers.
        advertiser.stopAdvertising(advertiseListener)

        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null

        // The advertisement must be connectable, because clients connect to the GATT server that
        // onStartSuccess opens.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()

        val data = AdvertiseData.Builder()
            .setIncludeTxPowerLevel(false)
            .addManufacturerData(0xCCCC, id.toString().toByteArray(StandardCharsets.UTF_8))
            .build()

        advertiser.startAdvertising(settings, data, advertiseListener)

        logDebug("Started advertising")
    }

    /**
     * Can be called in any state: the receiver is unregistered only if it is registered, and
     * advertising is torn down only while the adapter is on.
     */
    fun stop() {
        if (receiverRegistered) {
            receiverRegistered = false
            application.unregisterReceiver(stateReceiver)
        }

        if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON) {
            stopAdvertising()
        }

        running = false
        handler.removeCallbacks(this)
    }

    @Synchronized
    fun onDeviceConnected(device: BluetoothDevice) {
        val formattedAddress = device.address.uppercase(Locale.ROOT)
        if (connectedAddresses.add(formattedAddress)) {
            connectedDevice = device
            pendingQueue.forEach { it.complete(false) }
            pendingQueue.clear()
            pendingIndication?.complete(false)
            pendingIndication = null
            indicationInFlight = false

            val then: Long = disconnectTimestampMap[device.address] ?: 0
            val foundTimeout = SystemClock.elapsedRealtime() - then > 60_000

            logDebug("${device.address} connected (${++connectionCount} total)")
            // Waits 500 ms on the main thread and then checks that the device is still subscribed,
            // so a subscription that is dropped quickly gets no packets and no true state report.
            Handler(Looper.getMainLooper()).postDelayed({
                if (connectedAddresses.contains(device.address.uppercase(Locale.ROOT))) {
                    sendConnectionPacket(foundTimeout)
                    connectionStateCallback.onResult(true)
                }
            }, 500)
        }
    }

    /**
     * Records the disconnect time only if the address was subscribed, but always reports the
     * state: true while any other address remains in connectedAddresses.
     */
    fun onDeviceDisconnected(device: BluetoothDevice) {
        val formattedAddress = device.address.uppercase(Locale.ROOT)
        if (connectedAddresses.remove(formattedAddress)) {
            logDebug("${device.address} disconnected")
            disconnectTimestampMap[device.address] = SystemClock.elapsedRealtime()
        }

        if (connectedDevice?.address == device.address) {
            connectedDevice = null
        }

        connectionStateCallback.onResult(connectedAddresses.isNotEmpty())
    }

    /**
     * Forwards the same written bytes to the Flutter side and to the GPS data source.
     */
    fun handleWrite(device: BluetoothDevice, data: ByteArray) {
        application.flutter.sendImtpData(data)
        application.serviceLocator.gpsDataSource.processData(data)
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    fun sendIndication(data: BleWriteRequest) {
        if (!application.hasAllBluetoothPermissions()) {
            return
        }

        val device = connectedDevice
        if (device == null) {
            logDebug("No Device Connected")
            return
        }

        if (indicationInFlight) {
            pendingQueue.add(data)
            return
        }
        indicationInFlight = true
        val server = gattServer ?: return
        val service = server.getService(BleUuids.serviceUuid)
        val char = service.getCharacteristic(BleUuids.characteristicUuid)

        logDebug("Send Indication " + data.data.toHexString())
        pendingIndication = data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            server.notifyCharacteristicChanged(device, char, true, data.data)
        } else {
            char.setValue(data.data)
            server.notifyCharacteristicChanged(device, char, true)
        }
    }

    /**
     * Wraps raw bytes in a request with a null second argument.
     */
    fun sendPacket(data: ByteArray) {
        sendIndication(BleWriteRequest(data, null))
    }

    /**
     * Sends five zero bytes; run() uses this as the keep-alive and every new connection gets it.
     */
    private fun sendShortPacket() {
        sendPacket(ByteArray(5) {
            0x00
        })
    }

    /**
     * Sends nine zero bytes; this is sent on connection only when foundTimeout is true, and it
     * goes before the short packet.
     */
    private fun sendLongPacket() {
        sendPacket(ByteArray(9) {
            0x00
        })
    }

    /**
     * The second packet is queued behind the first because the first is still in flight, so the
     * two arrive in order.
     */
    private fun sendConnectionPacket(sendSound: Boolean) {
        if (sendSound) {
            sendLongPacket()
        }
        sendShortPacket()
    }

    /**
     * Reschedules itself before doing any work, so the 30 s cycle keeps running until stop() sets
     * running to false and removes the callback.
     */
    override fun run() {
        if (!running) {
            return
        }
        handler.postDelayed(this, 30000)

        logDebug("Send IMTP KeepAlive")
        sendShortPacket()

        // Prunes entries older than 60 s. For example, at 200 000 ms an entry from 130 000 ms is
        // below 140 000 and is removed, while one from 150 000 ms is kept. Keys are copied into a
        // list first so that entries can be removed during the loop.
        val minPresence = SystemClock.elapsedRealtime() - 60000
        Collections.list(disconnectTimestampMap.keys()).forEach {
            val then: Long = disconnectTimestampMap[it] ?: 0
            if (then < minPresence) {
                disconnectTimestampMap.remove(it)
                logDebug("Removed $it from disconnectTimestampMap")
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun addService() {
        logNothing()

        if (!application.hasAllBluetoothPermissions()) {
            return
        }

        val service = BluetoothGattService(
            BleUuids.serviceUuid,
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        val char = BluetoothGattCharacteristic(
            BleUuids.characteristicUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val descriptor = BluetoothGattDescriptor(
            BleUuids.descriptorUuid,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        )
        char.addDescriptor(descriptor)
        service.addCharacteristic(char)
        gattServer?.clearServices()
        if (gattServer?.addService(service) != true) {
            logWarning("Unable to add Service to server")
        }
    }

    /**
     * Does nothing if already running. Advertising starts only if the adapter is on now; otherwise
     * StateReceiver starts it when the adapter turns on.
     */
    fun start() {
        logNothing()

        if (running) {
            return
        }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (!receiverRegistered) {
            receiverRegistered = true;
            application.registerReceiver(stateReceiver, filter)
        }
        if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON) {
            startAdvertising()
        }
        running = true
        handler.removeCallbacks(this)
        handler.postDelayed(this, 30000)

        // Registers this manager as the target for data coming from the Flutter side.
        application.flutter.setImtpReader(this)
    }

    inner class StateReceiver : BroadcastReceiver() {
        /**
         * Adapter on restarts advertising; off or turning off tears it down. The app's callback
         * runs only for these three states.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || BluetoothAdapter.ACTION_STATE_CHANGED != intent.action) {
                return
            }

            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                BluetoothAdapter.STATE_ON -> onBluetoothOn()
                BluetoothAdapter.STATE_OFF -> onBluetoothOff()
                BluetoothAdapter.STATE_TURNING_OFF -> onBluetoothOff()
                else -> return
            }
            bluetoothStateChangedCallback.run()
        }
    }

    inner class AdvertiseListener : AdvertiseCallback() {
        @SuppressLint("MissingPermission")
        override fun onStartFailure(errorCode: Int) {
            if (!application.hasAllBluetoothPermissions()) {
                return
            }
            logWarning("Advertise Start Failed: $errorCode")
            gattServer?.close()
            gattServer = null
        }

        @SuppressLint("MissingPermission")
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            logNothing()

            if (!application.hasAllBluetoothPermissions()) {
                return
            }

            gattServer?.clearServices()
            gattServer?.close()
            gattServer = null

            gattServer = bluetoothManager?.openGattServer(application, serverCallback)
            addService()
        }
    }

    inner class ServerCallback : BluetoothGattServerCallback() {

        /**
         * Clear the in-flight flag and send the next queued indication, if any.
         * Called after every onNotificationSent regardless of status.
         */
        private fun sendNextQueued(manager: GattServerManager) {
            // Holds the same monitor as sendIndication, so clearing the flag and sending the next
            // request cannot interleave with a new sendIndication call.
            synchronized(manager) {
                indicationInFlight = false
                val next = pendingQueue.removeFirstOrNull() ?: return
                manager.sendIndication(next)
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?
        ) {
            logNothing()
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {

            if (!application.hasAllBluetoothPermissions()) {
                return
            }

            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }

            val uuid = characteristic?.uuid
            val serviceUuid = characteristic?.service?.uuid
            logDebug("WRITE ${characteristic?.uuid}" + responseNeeded + value?.toHexString())
            if (device == null || value == null) {
                return
            }
            val isCharacteristicUuid = uuid == BleUuids.characteristicUuid
            val isServiceUuid = serviceUuid == BleUuids.serviceUuid
            if (!isCharacteristicUuid || !isServiceUuid) {
                return
            }
            handleWrite(device, value)
        }

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            if (newState == BluetoothProfile.STATE_DISCONNECTED && device != null) {
                onDeviceDisconnected(device)
            }

            if (newState == BluetoothProfile.STATE_CONNECTED && device != null) {
                gattServer?.connect(device, true)
            }
            // The labels are for logging only; the first branch whose value matches newState wins.
            val stateString = when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
                BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
                BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED"
                BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING"
                BluetoothAdapter.STATE_ON -> "STATE_ON"
                BluetoothAdapter.STATE_OFF -> "STATE_OFF"
                BluetoothAdapter.STATE_TURNING_ON -> "STATE_TURNING_ON"
                BluetoothAdapter.STATE_TURNING_OFF -> "STATE_TURNING_OFF"
                else -> "$newState"
            }
            logDebug("${device?.address}: $status -> $newState (${stateString})")
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor?
        ) {
            if (!application.hasAllBluetoothPermissions()) {
                return
            }

            val uuid = descriptor?.characteristic?.uuid
            if (uuid == BleUuids.characteristicUuid) {
                if (connectedAddresses.contains(device?.address?.uppercase(Locale.ROOT))) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    )
                } else {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    )
                }
            }
            logNothing()
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {

            if (!application.hasAllBluetoothPermissions()) {
                return
            }

            logDebug(value?.toHexString())
            val uuid = descriptor?.characteristic?.uuid
            val serviceUuid = descriptor?.characteristic?.service?.uuid
            if (BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.contentEquals(value)) {
                if (uuid == BleUuids.characteristicUuid && serviceUuid == BleUuids.serviceUuid && device != null) {
                    onDeviceConnected(device)
                }
                if (responseNeeded) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    )
                }
            } else if (BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.contentEquals(value)) {
                if (uuid == BleUuids.characteristicUuid && serviceUuid == BleUuids.serviceUuid && device != null) {
                    onDeviceDisconnected(device)
                }
                if (responseNeeded) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    )
                }
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice?, requestId: Int, execute: Boolean) {
            logNothing()
            super.onExecuteWrite(device, requestId, execute)
        }

        override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
            logDebug(mtu)
            super.onMtuChanged(device, mtu)
        }

        /**
         * Completes the in-flight request with true whatever the status is. The next queued send
         * is delayed 100 ms on the main thread, and the in-flight flag stays set until
         * sendNextQueued runs.
         */
        override fun onNotificationSent(device: BluetoothDevice?, status: Int) {
            logDebug("status: $status")
            pendingIndication?.complete(true)
            pendingIndication = null
            val android5gap = 100L
            Handler(Looper.getMainLooper()).postDelayed(
                { sendNextQueued(this@GattServerManager) },
                android5gap
            )
        }

        override fun onPhyRead(device: BluetoothDevice?, txPhy: Int, rxPhy: Int, status: Int) {
            logNothing()
            super.onPhyRead(device, txPhy, rxPhy, status)
        }

        override fun onPhyUpdate(device: BluetoothDevice?, txPhy: Int, rxPhy: Int, status: Int) {
            logNothing()
            super.onPhyUpdate(device, txPhy, rxPhy, status)
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            logNothing()
            super.onServiceAdded(status, service)
        }
    }
}
