/*
 * Feeds BLE adverts to the tag tracker and checks the UDP frames it sends. advertise() hands a
 * scan result to every callback the shadow LE scanner holds, and the BleScanner built in setUp
 * passes it to tagScanner.onScan. The tracker then reports tags found, lost or changed to the
 * ServerStandIn server. frames() reads those datagrams back as bit strings, which field(), mac()
 * and identifiers() decode by position. setUp registers the device, chooses UDP, allows data and
 * marks the connection up before starting the scanner, whose callback must be registered for
 * advertise() to reach anything.
 */
package ble.tracking

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.location.Location
import android.os.Looper
import app.background.BleScanner
import app.config.MobileApp
import app.config.ServerConfig
import app.core.ElapsedClock
import app.model2.ConnectionState
import app.model2.TransportMode
import com.google.gson.JsonParser
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ServerStandIn
import java.time.Duration
import java.time.Instant

/**
 * Adverts reach the tag tracker through the tracking service's BleScanner (the shadow LE scanner
 * standing for the radio); tag events go as UDP frames to the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TagTrackerTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var server: ServerStandIn
    private lateinit var scanner: BleScanner

    @Before
    fun setUp() {
        server = ServerStandIn.start(null)
        // The tracker's frames go to the host and port held in ServerConfig, so these point at the
        // test server before scanning starts.
        ServerConfig.serverHost = server.host()
        ServerConfig.serverPort = server.udpPort()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val locator = app.serviceLocator
        locator.settings.head().getAuthentication().setDeviceId(DEVICE)
        locator.settings.head().getConfig().transportConfig.transportMode = TransportMode.UDP
        locator.isDataAllowed = true
        locator.connectionStatus = ConnectionState.CONNECTED
        // As LocationService builds it: every advert goes to the tag tracker
        scanner = BleScanner(app, object : BleScanner.ResultListener {
            override fun onDeviceFound(address: String, rssi: Int, scanRecord: ByteArray) =
                locator.tagScanner.onScan(address, rssi, scanRecord)
        })
        scanner.start()
        locator.tagScanner.onLocation(Location("gps").apply { latitude = 52.5; longitude = -13.25 })
    }

    @After
    fun tearDown() {
        scanner.stop()
        server.close()
    }

    @Test
    fun advertsBecomeTagsWithFoundAndLostEvents() {
        // It is added before any advert, so this address is matched as a custom one and listed as
        // CustomAddressInfo.
        app.serviceLocator.settings.head().getConfig().ble.customMacAddresses.add("11:22:33:44:55:66")
        val adverts = mapOf(
            "C0:00:00:00:00:01" to ad(0xff, 0x4c, 0x00, 0x02, 0x15, 0xff, 0xfe, 0x2d, 0x12, 0x1e, 0x4b, 0x0f, 0xa4,
                0x99, 0x4e, 0xce, 0xb5, 0x31, 0xf4, 0x05, 0x45, 0, 1, 0, 2, 0xc5),
            "C0:00:00:00:00:02" to name("P T 1") + ad(0x16, 0x6e, 0x2a, 0x34, 0x08),
            "C0:00:00:00:00:03" to ad(0xff, 0xa8, 0x07, 3, 0x51, 2, 1),
            "C0:00:00:00:00:04" to ad(0xff, 0x57, 0x07, 0x01),
            "C0:00:00:00:00:05" to ad(0x03, 0x53, 0x54),
            "C0:00:00:00:00:06" to name("A ID 7"),
            "AC:23:3F:2F:00:07" to ad(0x01, 0x06),
            "11:22:33:44:55:66" to ad(0x01, 0x06),
        )
        // minimumSeen is 1: the second sighting of a tag reports it found
        repeat(2) { adverts.forEach { (address, record) -> advertise(address, record) } }

        // frames(8) waits until one FOUND frame per tag has arrived.
        val found = frames(8)
        assertEquals(setOf(FOUND), found.map { it.field(165, 3) }.toSet())
        assertEquals(adverts.keys, found.map(::mac).toSet())
        // The device id set in setUp is the 24 bits at offset 78.
        assertEquals(DEVICE, found[0].field(78, 24))

        // Dart's getFoundBleTags lists them with the parser that recognised each
        var reply: Any? = null
        // The method is invoked through the Flutter engine as if Dart had called it; the reply
        // comes to success() as a JSON string.
        app.flutterEngine!!.dartExecutor.invokeMethodFromDart(
            "de.draritra.gpsaugemobile/devicedata", "getFoundBleTags", null, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String?, message: String?, details: Any?) = throw AssertionError(message)
                override fun notImplemented() = throw AssertionError()
            })
        val tags = JsonParser.parseString(reply as String).asJsonArray.associate {
            it.asJsonObject["address"].asString to it.asJsonObject["type"].asString
        }
        assertEquals(mapOf(
            "C0:00:00:00:00:01" to "AppleBeaconInfo", "C0:00:00:00:00:02" to "ElaInfo",
            "C0:00:00:00:00:03" to "B400Info", "C0:00:00:00:00:04" to "ManufacturerInfo",
            "C0:00:00:00:00:05" to "UuidInfo", "C0:00:00:00:00:06" to "NamePrefixInfo",
            "AC:23:3F:2F:00:07" to "AddressPrefixInfo", "11:22:33:44:55:66" to "CustomAddressInfo"
        ), tags)

        // Unseen for longer than lostTagTimeout (180 s): lost, reported once, and forgotten
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        // The looper's clock is now 181 s on, past the 180 s timeout, and removeExpired is called
        // directly to sweep the tags.
        app.serviceLocator.tagScanner.removeExpired()
        // frames(16) waits for the eight FOUND frames plus eight more, and only the LOST ones are
        // kept.
        val lost = frames(16).filter { it.field(165, 3) == LOST }
        assertEquals(adverts.keys, lost.map(::mac).toSet())
        // Each LOST frame's payload holds only the end identifier 31.
        assertEquals(listOf(31), lost.map { identifiers(it).keys.single() }.distinct())
        assertEquals("[]", app.serviceLocator.tagScanner.tagsJson.toString())
    }

    @Test
    fun sensorValuesAreSentAndOnlyChangesBeyondTheThresholdResent() {
        // ELA: magnet on, -1.5 °C (signed), 3.0 V; B400: 23.45 °C, light 100 lux, 3.0 V, status 2
        val ela = { temp: Int -> name("P T 1") + ad(0x16, 0x06, 0x2a, 0x01, 0x00) +
            ad(0x16, 0x6e, 0x2a, temp and 0xff, (temp shr 8) and 0xff) + ad(0xff, 0x57, 0x07, 0xf2, 0xb8, 0x0b) }
        val b400 = ad(0xff, 0xa8, 0x07, 4, 0x02, 0x04, 0x09, 0x29, 4, 0x01, 0x01, 0x00, 0x64, 3, 0x51, 0x01, 30,
            3, 0x51, 0x02, 2)
        repeat(2) {
            advertise("C0:00:00:00:00:02", ela(-150))
            advertise("C0:00:00:00:00:03", b400)
        }
        val found = frames(2).associateBy(::mac)
        // Identifier 0 holds the temperature in 16 bits: -150 and 0xffff is 65536 - 150 = 65386,
        // the two bytes ela() wrote.
        assertEquals(mapOf(8 to 1, 0 to 65386, 2 to 30, 31 to 0), identifiers(found.getValue("C0:00:00:00:00:02")))
        assertEquals(mapOf(1 to 2, 2 to 30, 0 to 2345, 5 to 100, 6 to 1, 31 to 0),
            identifiers(found.getValue("C0:00:00:00:00:03")))
        // toJson reads those 16 bits back as signed hundredths: -150 / 100 = -1.5.
        val elaJson = app.serviceLocator.tagScanner.getTag("C0:00:00:00:00:02")!!
            .toJson(app.serviceLocator.settings.head().getConfig().ble)
        assertEquals(-1.5f, elaJson["identifier"].asJsonArray.map { it.asJsonObject }
            .single { it["type"].asString == "BleTemperatureIdentifier" }["temperature"].asFloat)

        // 0.2 °C is within temperatureChangeThreshold (0.5); 1.0 °C is not. At most one change a
        // second is sent: the tag times come from ElapsedClock, anchored here to move with SystemClock.
        ElapsedClock.setFixedTime(Instant.now().toEpochMilli())
        // Each advert below comes a second after the last, so the one-a-second limit cannot be
        // what holds back a change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // -130 is 0.2 °C from -150, under the 0.5 threshold, so nothing is sent.
        advertise("C0:00:00:00:00:02", ela(-130))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // -50 is 1.0 °C from the last value sent, so a DATA_CHANGED frame follows.
        advertise("C0:00:00:00:00:02", ela(-50))
        // frames(3) returns as soon as three frames exist; the pause lets a wrongly sent extra
        // change arrive and fail the size check.
        Thread.sleep(300)
        val changed = frames(3).filter { it.field(165, 3) == DATA_CHANGED }
        assertEquals(1, changed.size)
        // 65536 - 50 = 65486, the new value in 16 bits.
        assertEquals(65486, identifiers(changed[0])[0])
    }

    /**
     * The length byte counts the type byte plus the data; each value is cut to its low byte.
     */
    private fun ad(type: Int, vararg data: Int) =
        byteArrayOf((data.size + 1).toByte(), type.toByte()) + ByteArray(data.size) { data[it].toByte() }

    private fun name(text: String) = ad(0x09, *text.map { it.code }.toIntArray())

    private fun advertise(address: String, record: ByteArray) {
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0L)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** The frames the stand-in received, as bit strings (7 bits a byte, lowest first), once n are there. */
    private fun frames(n: Int): List<String> {
        // Polls at most 250 × 20 ms, about 5 s; if fewer than n frames have come by then, it
        // returns what there is and the assertions fail.
        repeat(250) { if (server.datagrams().size < n) Thread.sleep(20) }
        return server.datagrams().map { frame ->
            frame.dropLast(4).joinToString("") { b -> (0..6).joinToString("") { "${(b.toInt() shr it) and 1}" } }
        }
    }

    /**
     * Fields are written lowest bit first, so the slice is reversed before parsing; "1000" reads
     * as 1.
     */
    private fun String.field(from: Int, length: Int) = substring(from, from + length).reversed().toInt(2)

    /**
     * The six MAC bytes start at bits 5, 13, …, 45, with the last octet first, so reversing the
     * list restores the usual order.
     */
    private fun mac(frame: String) = (5 until 53 step 8).map { "%02X".format(frame.field(it, 8)) }.reversed().joinToString(":")

    /** Payload id to value, from bit 168 on, up to the end identifier (31). */
    private fun identifiers(frame: String): Map<Int, Int> {
        val result = linkedMapOf<Int, Int>()
        var at = 168
        while (true) {
            val id = frame.field(at, 5)
            // Each identifier is 5 bits followed by a value of the width listed here; getValue
            // throws for an id not listed, so an unexpected identifier fails the test.
            val width = mapOf(0 to 16, 1 to 3, 2 to 8, 5 to 16, 6 to 2, 8 to 2, 31 to 0).getValue(id)
            result[id] = if (width == 0) 0 else frame.field(at + 5, width)
            at += 5 + width
            // Identifier 31 carries no value and ends the walk.
            if (id == 31) return result
        }
    }

    private companion object {
        const val DEVICE = 212345
        /**
         * Values of the 3-bit event field at offset 165.
         */
        const val FOUND = 0
        const val LOST = 1
        const val DATA_CHANGED = 3
    }
}
