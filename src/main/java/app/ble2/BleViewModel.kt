/*
 * Holds the state for pairing the app with one scanned BLE device and drives the connection in one
 * of two roles, picked by the device's connect type. In the client role the phone connects out,
 * discovers services, checks the shared characteristic and writes to it. In the peripheral role it
 * advertises the device id, opens a GATT server once advertising starts, and treats a central
 * enabling indications as a connection. connectionState is shared by both paths: true while a link
 * is being set up, false once a peer is confirmed, and null when idle or torn down. A broadcast
 * receiver restarts or stops the chosen role as the adapter turns on or off, and release() undoes
 * connect().
 */
package app.ble2

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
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
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.AndroidViewModel

import de.draritra.gpsaugemobile.R

import app.config.MobileApp
import app.core.LiveValue
import app.device.DeviceItem
import app.model.GetExtenderRequirementsResponse
import app.model2.ConnectType
import app.model2.DeviceType
import app.util.hasAllBluetoothPermissions
import app.util.logDebug
import app.util.logNothing
import app.util.logWarning
import app.util.toHexString

import java.nio.charset.StandardCharsets
import java.util.Collections

class BleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * getSystemService may return null, so the adapter and every Bluetooth call after it go
     * through null-safe access.
     */
    val bluetoothManager = application.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter = bluetoothManager?.adapter
    /**
     * Guards register and unregister, so the state receiver is registered at most once and
     * unregistered only if it was registered.
     */
    private var receiverRegistered = false

    /**
     * The device chosen in connect(). Its type picks client or peripheral mode, its deviceId is
     * what gets advertised, and its scan result supplies the remote device to connect to.
     */
    var scanDevice : BleDevice? = null
    var deviceType : DeviceType = DeviceType.GPSAUGE_MI6_BLE
    var requirements : GetExtenderRequirementsResponse? = null

    val connectionState = LiveValue<Boolean?>()
    /**
     * Addresses are stored in upper case so lookups match whatever case the stack reports. The set
     * is synchronized because GATT server callbacks and main-thread runnables both read and change
     * it.
     */
    val connectedAddresses: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    var pendingStart = false
    /**
     * Set to true once the client link reports connected, and set back to false on every teardown
     * path.
     */
    var connecting = false

    var peripherals : List<DeviceItem>? = null
    var selectedPeripheral : DeviceItem? = null

    /**
     * Server-side callbacks for peripheral mode. A central counts as connected only after it
     * writes the indication-enable value to the shared characteristic's descriptor. A link-level
     * disconnect removes it again.
     */
    inner class GattServerCallback() : BluetoothGattServerCallback() {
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
            // Written bytes are echoed back in the response and are otherwise only logged,
            // whatever characteristic was written.
            if (responseNeeded)
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            logDebug("WRITE ${characteristic?.uuid}${responseNeeded}${value?.toHexString()}")
        }

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            if (newState == BluetoothProfile.STATE_DISCONNECTED && device != null) {
                removeConnectedDevice(device)
            }
            // On an incoming connection the server is asked to connect back to the same device
            // with autoConnect set.
            if (newState == BluetoothProfile.STATE_CONNECTED && device != null) {
                gattServer?.connect(device, true)
            }
            // Maps the state to a name for the log only. Adapter power constants are listed
            // alongside the profile states.
            val stateName = when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
                BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING"
                BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED"
                BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
                BluetoothAdapter.STATE_OFF -> "STATE_OFF"
                BluetoothAdapter.STATE_TURNING_ON -> "STATE_TURNING_ON"
                BluetoothAdapter.STATE_ON -> "STATE_ON"
                BluetoothAdapter.STATE_TURNING_OFF -> "STATE_TURNING_OFF"
                else -> newState.toString()
            }
            logDebug("${device?.address}: ${status} -> ${newState} (${stateName})")
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorReadRequest(device: BluetoothDevice?, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor?) {
            val uuid = descriptor?.characteristic?.uuid
            // Only the shared characteristic's descriptor is answered. It reports indications as
            // enabled if the reader's address is in connectedAddresses, and disabled otherwise.
            if (uuid == BleUuids.characteristicUuid) {
                if (connectedAddresses.contains(device?.address?.uppercase())) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                } else {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                }
            }
            logNothing()
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(device: BluetoothDevice?, requestId: Int, descriptor: BluetoothGattDescriptor?, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            logDebug(value?.toHexString())
            val uuid = descriptor?.characteristic?.uuid
            val service = descriptor?.characteristic?.service?.uuid
            // Only the two values are acted on. The enable value adds the device and the disable
            // value removes it, and only when the descriptor belongs to the shared characteristic
            // inside the shared service. The response echoes the matching constant.
            if (value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                if (uuid == BleUuids.characteristicUuid && service == BleUuids.serviceUuid) {
                    if (device != null) {
                        addConnectedDevice(device)
                    }
                }
                if (responseNeeded)
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
            } else if (value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                if (uuid == BleUuids.characteristicUuid && service == BleUuids.serviceUuid) {
                    if (device != null) {
                        removeConnectedDevice(device)
                    }
                }
                if (responseNeeded)
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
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

        override fun onNotificationSent(device: BluetoothDevice?, status: Int) {
            logNothing()
            super.onNotificationSent(device, status)
        }

        override fun onPhyRead(
            device: BluetoothDevice?,
            txPhy: Int,
            rxPhy: Int,
            status: Int
        ) {
            logNothing()
            super.onPhyRead(device, txPhy, rxPhy, status)
        }

        override fun onPhyUpdate(
            device: BluetoothDevice?,
            txPhy: Int,
            rxPhy: Int,
            status: Int
        ) {
            logNothing()
            super.onPhyUpdate(device, txPhy, rxPhy, status)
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

        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            logNothing()
            super.onServiceAdded(status, service)
        }
    }

    /**
     * A single instance is reused each time the server is reopened in onStartSuccess.
     */
    val serverCallback = GattServerCallback()

    /**
     * Non-null only between a successful advertising start and the next stop, restart or start
     * failure.
     */
    var gattServer : BluetoothGattServer? = null
    /**
     * The client link. It is set as soon as connectGatt starts, replaced by the callback's
     * instance on connect, and nulled on every teardown.
     */
    var gatt: BluetoothGatt? = null
    private val gattClientCallback = GattClientCallback()
    /**
     * Client-side flow: connect, then discover services, then check the characteristic, then write
     * to it. Any failure along the way tears the link down and clears connectionState through the
     * main looper, because these callbacks run off the main thread.
     */
    inner class GattClientCallback : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            logDebug("called with: gatt = $gatt, status = $status, newState = $newState")
            // A non-success status goes to the else branch, whatever newState says, and closes the
            // link.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        connecting = true
                        this@BleViewModel.gatt = gatt
                        // discoverServices returns false if the request could not be queued. In
                        // that case no onServicesDiscovered will follow, so the link is dropped
                        // here.
                        if (gatt?.discoverServices() != true) {
                            gatt?.disconnect()
                            connecting = false
                            this@BleViewModel.gatt = null
                            Handler(Looper.getMainLooper()).post(this::clearConnectionState)
                        }
                    }
                    // close() frees the client handle after a clean disconnect. The reference is
                    // cleared so startDevice can open a new one.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        gatt?.close()
                        connecting = false
                        this@BleViewModel.gatt = null
                        Handler(Looper.getMainLooper()).post(this::clearConnectionStateAfterClose)
                    }
                }
            } else {
                gatt?.disconnect()
                gatt?.close()
                connecting = false
                this@BleViewModel.gatt = null
                Handler(Looper.getMainLooper()).post(this::clearConnectionStateAfterDisconnect)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            logNothing()
            val sb = StringBuilder()
            // Builds a service, characteristic and descriptor tree just for the debug log.
            for (service in gatt!!.services) {
                sb.append("\n").append("Service: ").append(service.uuid).append("\n")
                for (characteristic in service.characteristics) {
                    sb.append("- ").append(characteristic.uuid).append("\n")
                    for (descriptor in characteristic.descriptors) {
                        sb.append("-- ").append(descriptor.uuid).append("\n")
                    }
                }
            }
            logDebug(sb)
            // The peer must expose the shared service and characteristic, with both write and
            // indicate properties. Otherwise disconnectGatt ends the link, which also sets
            // connectionState to null.
            val serverService = gatt.getService(BleUuids.serviceUuid)
            if (serverService == null) {
                logDebug("Service not found")
                disconnectGatt()
                return
            }
            val serverCharacteristic = serverService.getCharacteristic(BleUuids.characteristicUuid)
            if (serverCharacteristic == null) {
                logDebug("Characteristic not found")
                disconnectGatt()
                return
            }
            val supportsWrite = serverCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
            val supportsIndicate = serverCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
            if (!supportsWrite || !supportsIndicate) {
                disconnectGatt()
                return
            }

            // connectionState becomes false on the main thread. The write then sends nine zero
            // bytes, and the sound plays 1.5 s later.
            Handler(Looper.getMainLooper()).post(this::setConnected)
            writeClientCharacteristic()
            Handler(Looper.getMainLooper()).postDelayed({ playConnectedSound() }, 1500)
        }

        // These three setters and setConnected exist so each state change can be posted to the
        // main looper as a method reference.
        private fun clearConnectionState() {
            connectionState.value = null
        }

        private fun clearConnectionStateAfterClose() {
            connectionState.value = null
        }

        private fun clearConnectionStateAfterDisconnect() {
            connectionState.value = null
        }

        private fun setConnected() {
            connectionState.value = false
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            logDebug("called with: gatt = $gatt, characteristic = $characteristic, status = $status")
        }
    }

    /**
     * Follows adapter power changes after connect() registers it. STATE_ON starts the selected
     * role again. TURNING_OFF and OFF both stop it, so one power-down can run the stop path twice.
     */
    inner class StateReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> {
                        startDevice()
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        stopDevice()
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        stopDevice()
                    }
                }
            }
        }
    }

    private val stateReceiver = StateReceiver()
    /**
     * Advertising start is what opens the GATT server. On success the old server is closed and a
     * new one is opened with serverCallback, and the service is added. On failure any server is
     * closed and dropped.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        @SuppressLint("MissingPermission")
        override fun onStartFailure(errorCode: Int) {
            logWarning("Advertise Start Failed: ${errorCode}")
            gattServer?.close()
            gattServer = null
        }

        @SuppressLint("MissingPermission")
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            logNothing()
            // Permissions are checked again here, because the callback can arrive after they have
            // been revoked.
            if (!getApplication<Application>().hasAllBluetoothPermissions())
                return
            gattServer?.clearServices()
            gattServer?.close()
            gattServer = null
            gattServer = bluetoothManager?.openGattServer(getApplication(), serverCallback)
            startGattService()
        }
    }


    /**
     * Sends an indication (confirm set to true) with nine zero bytes to one subscribed central.
     * API 33 and newer pass the bytes directly, while older versions store them on the
     * characteristic first.
     */
    @SuppressLint("MissingPermission")
    private fun notifyServerCharacteristic(device: BluetoothDevice)
    {
        logNothing()
        val server = gattServer ?: return
        val characteristic = server.getService(BleUuids.serviceUuid).getCharacteristic(BleUuids.characteristicUuid)
        val data = byteArrayOf().copyOf(9)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            server.notifyCharacteristicChanged(device, characteristic, true, data)
        } else {
            characteristic.value = data
            server.notifyCharacteristicChanged(device, characteristic, true)
        }
    }

    // writes a zero-filled 9-byte value to the remote device's characteristic
    @SuppressLint("MissingPermission")
    private fun writeClientCharacteristic() {
        val remoteGatt = gatt ?: return
        val characteristic = remoteGatt.getService(BleUuids.serviceUuid).getCharacteristic(BleUuids.characteristicUuid)
        val data = byteArrayOf().copyOf(9)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            remoteGatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            characteristic.value = data
            remoteGatt.writeCharacteristic(characteristic)
        }
    }

    /**
     * Each call creates a new player and releases it in the completion listener, so the instance
     * lives only until playback ends.
     */
    private fun playConnectedSound()
    {
        logNothing()
        val sound = MediaPlayer.create(getApplication(), R.raw.tts_connected)
        sound.setOnCompletionListener { it.release() }
        sound.start()
    }

    /**
     * Publishes one primary service with the shared characteristic (write and indicate properties,
     * write permission) and a readable and writable descriptor. clearServices first keeps a
     * repeated call from adding a second copy. If the server is null, addService is skipped and
     * the warning is logged.
     */
    @SuppressLint("MissingPermission")
    fun startGattService() {
        connectionState.value = true
        val service = BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(BleUuids.characteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val descriptor = BluetoothGattDescriptor(BleUuids.descriptorUuid, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
        characteristic.addDescriptor(descriptor)
        service.addCharacteristic(characteristic)
        gattServer?.clearServices()
        if (gattServer?.addService(service) != true) {
            logWarning("Unable to add Service to server")
        }
    }

    /**
     * Peripheral entry point. It needs permissions, a scanned device and an LE advertiser, and
     * returns early without any of them. Before the new start it stops any earlier advertising and
     * closes the server. The new server is opened only in onStartSuccess.
     */
    @SuppressLint("MissingPermission")
    fun startAdvertising()
    {
        logNothing()
        if (!getApplication<Application>().hasAllBluetoothPermissions())
            return
        // Set to null before the early returns below, so a missing device or advertiser still
        // leaves the state idle.
        connectionState.value = null
        val device = scanDevice ?: return
        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser ?: return
        advertiser.stopAdvertising(advertiseCallback)
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()

        // The manufacturer data is the device id as UTF-8 text. For example, deviceId 1234 becomes
        // the four bytes of "1234".
        val data = AdvertiseData.Builder()
            .setIncludeTxPowerLevel(false)
            .addManufacturerData(0xCCCC, "${device.deviceId}".toByteArray(StandardCharsets.UTF_8))
            .build()

        advertiser.startAdvertising(settings, data, advertiseCallback)
        logDebug("Started advertising")
    }

    /**
     * Client entry point. With autoConnect set to false it makes one direct attempt. The result
     * arrives in gattClientCallback, and a null scan result leaves gatt null with the state still
     * true.
     */
    @SuppressLint("MissingPermission")
    fun connectGatt() {
        connectionState.value = true
        val remoteDevice = scanDevice?.result?.device
        gatt = remoteDevice?.connectGatt(getApplication(), false, gattClientCallback)
    }

    /**
     * Called by the connect screen once the connected state has been shown. The pairing link has
     * done its job: registration runs over the REST API and the location service opens its own
     * link to the device, so the receiver, advertising and GATT server/client are released here.
     */
    fun onDeviceConnected() {
        release()
    }

    fun release() {
        logNothing()
        // The flag is cleared before unregistering, so a second release() skips this step.
        if (receiverRegistered) {
            receiverRegistered = false
            (getApplication() as MobileApp).unregisterReceiver(stateReceiver)
        }
        // Stopping is skipped when the adapter is not on. The receiver has already stopped the
        // role on power-down in that case.
        if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON) {
            stopDevice()
        }
    }

    /**
     * Stores the target and its requirements, then starts the role if the adapter is already on.
     * If it is not, the registered receiver starts it on STATE_ON.
     */
    fun connect(device: BleDevice, requirements: GetExtenderRequirementsResponse) {
        logDebug("Connect ${device.deviceId}")
        scanDevice = device
        selectedPeripheral = null
        this.requirements = requirements
        deviceType = device.type

        // The cable device type returns here, after the fields are stored. It registers no
        // receiver and starts no Bluetooth work.
        if (deviceType == DeviceType.GPSAUGE_MI6_BLE_CABLE)
            return

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (!receiverRegistered) {
            receiverRegistered = true
            (getApplication() as MobileApp).registerReceiver(stateReceiver, filter)
        }
        if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON) {
            startDevice()
        }
    }

    /**
     * BLE_CONNECT devices use the client path. Every other connect type, including a null
     * scanDevice, advertises.
     */
    fun startDevice() {
        if (scanDevice?.type?.connectType == ConnectType.BLE_CONNECT) {
            connectGatt()
        } else {
            startAdvertising()
        }
    }

    /**
     * Uses the same split as startDevice, so stop always undoes the role that start chose.
     */
    fun stopDevice() {
        if (scanDevice?.type?.connectType == ConnectType.BLE_CONNECT) {
            disconnectGatt()
        } else {
            stopAdvertising()
        }
    }


    /**
     * Clears the state and closes the server before stopping advertising, reusing the callback
     * instance that the start call registered.
     */
    @SuppressLint("MissingPermission")
    fun stopAdvertising() {
        logNothing()
        if (!getApplication<Application>().hasAllBluetoothPermissions())
            return
        connectionState.value = null
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null
        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
        advertiser?.stopAdvertising(advertiseCallback)
    }

    /**
     * Called when a central enables indications. Set.add returns false for a duplicate, so a
     * repeated subscription schedules nothing new.
     */
    fun addConnectedDevice(device: BluetoothDevice) {
        if (connectedAddresses.add(device.address.uppercase())) {
            logDebug("${device.address} connected")
            // After 500 ms the address is checked again. If the central unsubscribed or dropped
            // within that window, nothing happens. Otherwise the state becomes false, the
            // indication is sent, and the sound follows 1.5 s later, about 2 s after the
            // subscription.
            Handler(Looper.getMainLooper()).postDelayed({
                if (connectedAddresses.contains(device.address.uppercase())) {
                    connectionState.value = false
                    notifyServerCharacteristic(device)
                    Handler(Looper.getMainLooper()).postDelayed({ playConnectedSound() }, 1500)
                }
            }, 500)
        }
    }

    /**
     * Each step is null-safe, so calling it with no open link only resets the flag and the state.
     */
    @SuppressLint("MissingPermission")
    fun disconnectGatt() {
        gatt?.disconnect()
        gatt?.close()
        connecting = false
        gatt = null
        // Also called from the GATT callbacks, off the main thread, so the value is posted.
        connectionState.postValue(null)
    }

    /**
     * Called on a link drop or an indication disable. Removing an address that is not in the set
     * only skips the log.
     */
    fun removeConnectedDevice(device: BluetoothDevice) {
        if (connectedAddresses.remove(device.address.uppercase())) {
            logDebug("${device.address} disconnected")
        }
    }
}
