package app.ble2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import app.background.ExtenderLinkTest
import app.model.GetExtenderRequirementsResponse
import app.model2.DeviceType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The pairing screen's connection to the chosen extender, the shadow Bluetooth stack standing for it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExtenderLinkTest.CentralShadow::class, ExtenderLinkTest.AdvertiserShadow::class])
class BleViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val viewModel = BleViewModel(app)
    private val states = mutableListOf<Boolean?>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        viewModel.connectionState.observeForever { states += it }
        // The "connected" sound plays through the shadow media player
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ExtenderLinkTest.CentralShadow.indicated.clear()
    }

    @Test
    fun obdPairingConnectsAsClientAndWritesTheGreeting() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val scan = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -60, 0L)
        viewModel.connect(BleDevice(212345, "OBD", DeviceType.GPSAUGE_OBD, scan), GetExtenderRequirementsResponse(false))
        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(extenderService(
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE))
        shadowOf(gatt).notifyConnection(device.address)
        idle(2_000)
        assertArrayEquals(ByteArray(9), shadowOf(gatt).latestWrittenBytes)

        viewModel.release()
        idle(0)
        // connecting, connected, idle again
        assertEquals(listOf(true, false, null), states.distinct())
        assertEquals(null, states.last())
        assertEquals(true, shadowOf(gatt).isClosed)
    }

    @Test
    fun obdPairingRefusesACharacteristicThatCannotIndicate() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val scan = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -60, 0L)
        viewModel.connect(BleDevice(212345, "OBD", DeviceType.GPSAUGE_OBD, scan), GetExtenderRequirementsResponse(false))
        // The GATT callbacks come on a binder thread, where an exception would crash the app
        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(extenderService(BluetoothGattCharacteristic.PROPERTY_WRITE))
        var crash: Throwable? = null
        Thread { shadowOf(gatt).notifyConnection(device.address) }
            .apply { setUncaughtExceptionHandler { _, e -> crash = e }; start(); join() }
        idle(2_000)
        assertEquals(null, crash)
        assertEquals(listOf(true, null), states.distinct())
    }

    @Test
    fun mi6PairingAdvertisesAndGreetsTheCentralThatEnablesIndications() {
        viewModel.connect(BleDevice(212345, "MI6", DeviceType.GPSAUGE_MI6_BLE, null), GetExtenderRequirementsResponse(false))
        val advertised = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertArrayEquals("212345".toByteArray(), advertised.manufacturerSpecificData[0xCCCC])

        val descriptor = viewModel.gattServer!!.getService(BleUuids.serviceUuid)
            .getCharacteristic(BleUuids.characteristicUuid).getDescriptor(BleUuids.descriptorUuid)
        val central = adapter.getRemoteDevice("00:11:22:33:44:66")
        viewModel.serverCallback.onDescriptorWriteRequest(central, 1, descriptor, false, true, 0,
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
        idle(2_000)
        assertEquals(listOf(ByteArray(9).toList()), ExtenderLinkTest.CentralShadow.indicated.map { it.toList() })

        viewModel.release()
        // idle, advertising, connected, idle again
        assertEquals(listOf(null, true, false, null), states)
    }

    private fun extenderService(properties: Int) =
        BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(BleUuids.characteristicUuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
        }

    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
