/*
 * Robolectric tests of the two Bluetooth links. GattConnectionManager connects as a client to an
 * advertising OBD extender, and GattServerManager advertises and serves a central. Shadows play
 * the far side: scan results go to the registered scan callbacks, and the shadow GATT raises
 * connections and indications. Link states collect in states, bytes Dart receives in toDart, and
 * parsed fixes in fixes. idle advances the main clock and drains both loopers, so keep-alive
 * timers fire when a test asks.
 */
package app.background

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import app.ble2.BleUuids
import app.config.MobileApp
import app.core.ElapsedClock
import app.model2.ImtpLocationModel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/** The extender links the tracking service runs, the shadow Bluetooth stack standing for the extender. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExtenderLinkTest.CentralShadow::class, ExtenderLinkTest.AdvertiserShadow::class])
class ExtenderLinkTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val obd = adapter.getRemoteDevice("00:11:22:33:44:55")
    private val states = mutableListOf<Boolean?>()
    private val toDart = mutableListOf<ByteArray>()
    private val fixes = mutableListOf<ImtpLocationModel>()

    @Before
    fun setUp() {
        // Before any manager starts, the scan, connect and advertise permissions are granted and
        // the adapter is switched on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // The OBD advertisement below encodes this same id, and the server link advertises it.
        app.serviceLocator.settings.head().getAuthentication().setDeviceId(DEVICE)
        app.flutterEngine!!.dartExecutor.setDartMethodCallHandler("de.draritra.gpsaugemobile/flutter") { call, result ->
            val event = call.arguments as Map<*, *>
            // Only receive events are kept. Answering success lets the native call complete.
            if (event["method"] == "_handleBleImtpReceive") toDart += event["data"] as ByteArray
            result.success(null)
        }
        app.serviceLocator.gpsDataSource.setCallback { fixes += it!! }
        // indicated lives in a companion object, so it outlives each test instance.
        CentralShadow.indicated.clear()
    }

    @Test
    fun obdLinkKeepsAliveAndHandsIndicationsToDartAndTheImtpParser() {
        val manager = obdLink()
        advertiseObd()

        val gatt = shadowOf(obd).bluetoothGatts.single()
        val characteristic = connect(gatt)
        assertEquals(true, states.last())
        // The keep-alive, five zero bytes, is written as soon as the link is up.
        assertArrayEquals(ByteArray(5), shadowOf(gatt).latestWrittenBytes)

        // Indications: to Dart and to the IMTP parser; a frame with a bad checksum gives no fix
        ElapsedClock.setFixedTime(Instant.now().toEpochMilli())
        val frame = imtpFrame()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, frame)
        // A copy with byte 21 raised by one breaks the checksum. Dart still gets it, so toDart has
        // 2 entries, but only the first frame gives a fix.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, frame.copyOf().also { it[21]++ })
        idle(0)
        assertEquals(2, toDart.size)
        assertArrayEquals(frame, toDart[0])
        assertEquals(1, fixes.size)
        assertEquals(52.5, fixes[0].latitude, 1e-6)
        // The frame carries 13.25 for a western longitude, and it comes back negative.
        assertEquals(-13.25, fixes[0].longitude, 1e-6)
        assertEquals(7, fixes[0].satellites)

        // Dart's writes reach the extender
        var written: Any? = null
        app.flutterEngine!!.dartExecutor.invokeMethodFromDart("de.draritra.gpsaugemobile/devicedata", "sendBleImtp",
            byteArrayOf(1, 2, 3), reply { written = it })
        assertEquals(true, written)
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)

        // Every 30 s a keep-alive; a link silent for 30 s is dropped, and a connection attempt left
        // unanswered for 30 s is abandoned, its client closed
        idle(30_000)
        // After 30 s without traffic the keep-alive has been written again.
        assertArrayEquals(ByteArray(5), shadowOf(gatt).latestWrittenBytes)
        idle(30_000)
        // With no indication in the next 30 s, the link is dropped and reported false.
        assertEquals(false, states.last())
        repeat(2) { idle(600) }
        advertiseObd()
        // The newest client is the retry, which is never answered; after 60 s it must be closed.
        val retry = shadowOf(obd).bluetoothGatts.last()
        idle(60_000)
        assertEquals(true, shadowOf(retry).isClosed)
        manager.stop()
    }

    @Test
    fun obdConnectThatFailsClosesItsClient() {
        val manager = obdLink()
        advertiseObd()
        val gatt = shadowOf(obd).bluetoothGatts.single()
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(true, shadowOf(gatt).isClosed)
        manager.stop()
    }

    @Test
    fun obdWriteTheStackRefusesFailsAndDropsTheLink() {
        val manager = obdLink()
        advertiseObd()
        val gatt = shadowOf(obd).bluetoothGatts.single()
        connect(gatt)
        // The stack now refuses writes with BUSY, so sendBleImtp replies false and the link is
        // reported down.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        var written: Any? = null
        app.flutterEngine!!.dartExecutor.invokeMethodFromDart("de.draritra.gpsaugemobile/devicedata", "sendBleImtp",
            byteArrayOf(1, 2, 3), reply { written = it })
        assertEquals(false, written)
        assertEquals(false, states.last())
        manager.stop()
    }

    @Test
    fun stoppedObdLinkNoLongerConnects() {
        obdLink().stop()
        advertiseObd()
        assertEquals(0, shadowOf(obd).bluetoothGatts.size)
    }

    @Test
    fun mi6LinkAdvertisesItsIdAndKeepsAliveTheCentralThatEnablesIndications() {
        val manager = GattServerManager(app, { states += it }, {}, app.backgroundThread)
        manager.start()
        val advertised = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        // The id goes out as decimal ASCII under key 0xCCCC: 212345 becomes the six bytes of
        // "212345".
        assertArrayEquals("$DEVICE".toByteArray(), advertised.manufacturerSpecificData[0xCCCC])

        val server = manager.gattServer!!
        val central = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(server).notifyConnection(central)
        val characteristic = server.getService(BleUuids.serviceUuid).getCharacteristic(BleUuids.characteristicUuid)
        // The state turns true only after this descriptor write enables indications.
        manager.serverCallback.onDescriptorWriteRequest(central, 1, characteristic.getDescriptor(BleUuids.descriptorUuid),
            false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
        idle(600)
        assertEquals(true, states.last())
        // After the enable comes one indication of five zero bytes, the first keep-alive.
        assertEquals(listOf(ByteArray(5).toList()), CentralShadow.indicated.map { it.toList() })

        // The central's writes go to Dart (with a response); keep-alive every 30 s
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 2, characteristic, false, true, 0, byteArrayOf(7, 8))
        idle(0)
        assertArrayEquals(byteArrayOf(7, 8), toDart.single())
        idle(30_000)
        assertEquals(2, CentralShadow.indicated.size)

        // Disabling indications disconnects the central
        manager.serverCallback.onDescriptorWriteRequest(central, 3, characteristic.getDescriptor(BleUuids.descriptorUuid),
            false, true, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
        assertEquals(false, states.last())
        manager.stop()
    }

    /**
     * Starts the client link, which reports into states, and idles 600 ms before the test
     * advertises.
     */
    private fun obdLink() =
        GattConnectionManager(app, { states += it }, {}, app.backgroundThread).apply { start(); idle(600) }

    /** The OBD extender advertises its name and, in the manufacturer data, its device id. */
    private fun advertiseObd() {
        // Packs the id into three bytes, keeping the low 8 bits of each shift: 212345 is 0x33D79,
        // which gives 0x33, 0xD7 and 0x90.
        val id = byteArrayOf((DEVICE shr 12).toByte(), (DEVICE shr 4).toByte(), (DEVICE shl 4).toByte())
        // A complete-local-name structure (type 0x09) holding GPSOBD, then a manufacturer-specific
        // one (type 0xff) holding the id.
        val record = ScanRecord.parseFromBytes(ad(0x09, "GPSOBD".toByteArray()) + ad(0xff, id))
        val result = ScanResult(obd, 1, 1, 0, 0xff, 127, -60, 0, record, 0L)
        // Every registered scan callback gets the result; when none is registered, nothing
        // happens.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** The extender accepts the connection and offers its service; returns its characteristic. */
    private fun connect(gatt: BluetoothGatt): BluetoothGattCharacteristic {
        val characteristic = extenderService()
        // The service and the notification permission are in place on the shadow before the
        // connection is reported, so they exist when the manager reacts during the idle.
        shadowOf(gatt).addDiscoverableService(characteristic.service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        shadowOf(gatt).notifyConnection(obd.address)
        idle(600)
        return characteristic
    }

    private fun extenderService(): BluetoothGattCharacteristic {
        // Built with the app's own BleUuids so the manager finds the service, characteristic and
        // descriptor. The characteristic allows write and indicate.
        val service = BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(BleUuids.characteristicUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(BleUuids.descriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        return characteristic
    }

    /** IMTP location frame (tag 84): now, 52.5° N, 13.25° W, 7 satellites; byte 21 sums bytes 0..20. */
    private fun imtpFrame(): ByteArray {
        val now = Instant.now().atOffset(ZoneOffset.UTC)
        val secs = now.toLocalTime().toSecondOfDay()
        val lat = 52.5 * 600_000
        val lon = 13.25 * 600_000
        val f = IntArray(24)
        f[1] = 84
        f[4] = (now.dayOfMonth shl 1) or (secs shr 16)
        f[5] = secs shr 8; f[6] = secs
        f[7] = ((lat.toInt() shr 24) shl 6) or 7
        f[8] = lat.toInt() shr 16; f[9] = lat.toInt() shr 8; f[10] = lat.toInt()
        f[11] = lon.toInt() shr 19; f[12] = lon.toInt() shr 11; f[13] = lon.toInt() shr 3; f[14] = lon.toInt() and 7
        // The sum can pass 255. toByte below keeps its low 8 bits, as it does for every shifted
        // entry, so nothing needs masking first.
        f[21] = f.take(21).sumOf { it and 0xff }
        return ByteArray(24) { f[it].toByte() }
    }

    /**
     * An AD structure is a length byte counting the type and the data, then the type, then the
     * data: "GPSOBD" gives 7, 0x09 and then six bytes.
     */
    private fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

    private fun idle(millis: Long) {
        // Runs the tasks due within millis on the main clock, then drains the background thread,
        // then the main looper again for any work posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(app.backgroundThread.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * error and notImplemented throw, so any reply that is not a success fails the test.
     */
    private fun reply(onSuccess: (Any?) -> Unit) = object : MethodChannel.Result {
        override fun success(result: Any?) = onSuccess(result)
        override fun error(code: String?, message: String?, details: Any?) = throw AssertionError(message)
        override fun notImplemented() = throw AssertionError()
    }

    /** The central at the other end of the phone's GATT server: records indications and confirms each. */
    @Implements(BluetoothGattServer::class)
    class CentralShadow : ShadowBluetoothGattServer() {
        @Implementation
        fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic,
                                        confirm: Boolean, value: ByteArray): Int {
            // Copies the value so later changes to the caller's array cannot alter the record. It
            // then confirms at once, as a central would, and reports SUCCESS.
            indicated += value.copyOf()
            gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
            return BluetoothStatusCodes.SUCCESS
        }

        companion object {
            /**
             * Kept in the companion because Robolectric creates the shadow instances; setUp clears
             * it.
             */
            val indicated = mutableListOf<ByteArray>()
        }
    }

    /** The phone's advertiser: records the advertisement and reports it started. */
    @Implements(BluetoothLeAdvertiser::class)
    class AdvertiserShadow : ShadowBluetoothLeAdvertiser() {
        @Implementation
        override fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback) {
            // super records the advertisement that the test reads as lastAdvertisingData, and
            // onStartSuccess then reports it started at once.
            super.startAdvertising(settings, data, callback)
            callback.onStartSuccess(settings)
        }
    }

    private companion object {
        const val DEVICE = 212345
    }
}
