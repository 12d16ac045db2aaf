/*
 * Drives BleViewModel through an OBD extender pairing against Robolectric's shadow Bluetooth
 * stack. connect() opens one GATT client on the scanned device. The test then installs the
 * extender service with chosen characteristic properties, fires the connection callback, and idles
 * the main looper so the view model's posted and delayed steps run. Every connectionState value is
 * recorded in states, so each test can assert the sequence of values it passed through. setUp has
 * to finish before connect, because the permissions, the adapter state and the observer must all
 * already be in place.
 */
package app.ble2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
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
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The pairing screen's connection to the chosen extender, the shadow Bluetooth stack standing for it. */
@RunWith(RobolectricTestRunner::class)
class BleViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own view model
     * and an empty states list.
     */
    private val viewModel = BleViewModel(app)
    /**
     * Holds every emission, repeats included; the assertions use distinct() to compare only the
     * order of the different values.
     */
    private val states = mutableListOf<Boolean?>()

    @Before
    fun setUp() {
        // Granted up front so that no step on the connect path is refused for lack of a Bluetooth
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        // The adapter must report that it is on before connect is called.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // observeForever needs no lifecycle owner, so values are collected for the whole test,
        // including those sent after release().
        viewModel.connectionState.observeForever { states += it }
        // The "connected" sound plays through the shadow media player
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }

    @Test
    fun obdPairingConnectsAsClientAndWritesTheGreeting() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Wraps the device in a scan result with a minimal advertisement record and an RSSI of
        // -60, which is the form BleDevice takes a scanned device in.
        val scan = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -60, 0L)
        viewModel.connect(BleDevice(212345, "OBD", DeviceType.GPSAUGE_OBD, scan), GetExtenderRequirementsResponse(false))
        // single() also asserts that connect opened exactly one GATT client.
        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(extenderService(
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE))
        // Reports the link as connected; the view model's callbacks then discover the service
        // added above.
        shadowOf(gatt).notifyConnection(device.address)
        // Advances the main looper clock by two seconds so that delayed steps, such as the
        // greeting write, become due and run.
        idle(2_000)
        // The greeting is expected to be nine zero bytes written to the extender characteristic.
        assertArrayEquals(ByteArray(9), shadowOf(gatt).latestWrittenBytes)

        viewModel.release()
        // Zero millis runs only the tasks that are due now, such as those release() posted,
        // without moving the clock.
        idle(0)
        // connecting, connected, idle again
        assertEquals(listOf(true, false, null), states.distinct())
        assertEquals(null, states.last())
        // release() must close the GATT client, not only disconnect it.
        assertEquals(true, shadowOf(gatt).isClosed)
    }

    @Test
    fun obdPairingRefusesACharacteristicThatCannotIndicate() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val scan = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -60, 0L)
        viewModel.connect(BleDevice(212345, "OBD", DeviceType.GPSAUGE_OBD, scan), GetExtenderRequirementsResponse(false))
        // The GATT callbacks come on a binder thread, where an exception would crash the app
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The characteristic offers write but not indicate, so pairing must stop at this
        // characteristic.
        shadowOf(gatt).addDiscoverableService(extenderService(BluetoothGattCharacteristic.PROPERTY_WRITE))
        var crash: Throwable? = null
        // The callback runs on its own thread so that an exception it throws is captured by the
        // handler instead of escaping; join() waits for it to finish before the checks.
        Thread { shadowOf(gatt).notifyConnection(device.address) }
            .apply { setUncaughtExceptionHandler { _, e -> crash = e }; start(); join() }
        idle(2_000)
        assertEquals(null, crash)
        // The state goes from connecting straight back to idle and never reports connected.
        assertEquals(listOf(true, null), states.distinct())
    }

    @Test
    fun obdPairingClosesTheClientOfAFailedConnect() {
        val gatt = connectObd()
        // A failed status together with a disconnected state is what the stack reports for a
        // connect attempt that did not succeed.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(true, shadowOf(gatt).isClosed)
    }

    @Test
    fun obdPairingLeftBeforeTheConnectClosesThePendingClient() {
        val gatt = connectObd()
        // Called before any connection callback, while the client is still pending.
        viewModel.release()
        assertEquals(true, shadowOf(gatt).isClosed)
    }

    private fun connectObd(): BluetoothGatt {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val scan = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -60, 0L)
        viewModel.connect(BleDevice(212345, "OBD", DeviceType.GPSAUGE_OBD, scan), GetExtenderRequirementsResponse(false))
        return shadowOf(device).bluetoothGatts.single()
    }

    /**
     * A primary service under the extender UUID with one characteristic; only the characteristic's
     * properties change between tests.
     */
    private fun extenderService(properties: Int) =
        BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(BleUuids.characteristicUuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
        }

    /**
     * idleFor moves the clock forward and runs the tasks that become due; idle() then runs
     * whatever those tasks posted at the new time.
     */
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
