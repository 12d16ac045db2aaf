/*
 * Exercises the extender pairing screen under Robolectric. PairDeviceActivity is opened for a
 * device type and then driven either through the account login and device list, or through a BLE
 * scan, connection and GATT subscription, up to the name and PIN step. The current screen is read
 * from the nav host's current destination, and the activity-scoped BleViewModel is fetched through
 * ViewModelProvider. RecyclerView rows are forced into a fixed layout so their texts can be read
 * and tapped. assertPaired judges success by the server's recorded requests, the LocationService_
 * start, the Flutter activity start and the Dart calls on the app channel. Looper time is advanced
 * explicitly with idle, because the screen relies on delayed tasks and animations.
 */
package de.draritra.gpsaugemobile.ui.onboarding.paridevice

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.ble2.BleUuids
import app.ble2.BleViewModel
import app.config.MobileApp
import app.config.ServerConfig
import app.config.SettingsKeys
import app.model2.DeviceType
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.service.location.LocationService_
import de.draritra.gpsaugemobile.ui.NormalFlutterActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import server.ServerStandIn

/**
 * Pairing an extender against the server stand-in, on the screen WelcomeActivity opens for a
 * hardware device type.
 */
@RunWith(RobolectricTestRunner::class)
class PairingFlowTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private lateinit var server: ServerStandIn
    private val dartEvents = mutableListOf<Any?>()
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy. It stays null if a
     * test fails before openPairing.
     */
    private var controller: ActivityController<PairDeviceActivity>? = null

    @Before
    fun setUp() {
        server = ServerStandIn.start(null)
        ServerConfig.apiBaseUrl = server.apiBaseUrl()
        ServerConfig.wwwBaseUrl = server.wwwBaseUrl()
        // Granted up front, so the pairing screen finds scan, connect, advertise and fine location
        // permissions already held and does not ask.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION)
        app.flutterEngine!!.dartExecutor.setDartMethodCallHandler("de.draritra.gpsaugemobile/flutter") { call, result ->
            dartEvents.add((call.arguments as Map<*, *>)["method"])
            result.success(null)
        }
    }

    @After
    fun tearDown() {
        // The activity is torn down before the server closes. The safe calls skip this step when
        // no activity was opened.
        controller?.pause()?.stop()?.destroy()
        server.close()
    }

    /**
     * Advances the main looper's clock by the given seconds plus 50 ms and runs whatever falls
     * due. idle(5) moves 5050 ms; idle() moves only 50 ms, enough for work posted without delay.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 50))

    /**
     * Polls for up to 5 s of wall-clock time and advances 50 ms of looper time between checks,
     * because server answers are handled on other threads.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun openPairing(type: DeviceType): PairDeviceActivity {
        // The type is passed as its enum ordinal, and BLE tags are always off in these tests.
        controller = Robolectric.buildActivity(PairDeviceActivity::class.java,
            Intent(app, PairDeviceActivity::class.java).putExtra("device_type", type.ordinal).putExtra("feature_ble_tags", false))
            .setup()
        return controller!!.get()
    }

    /** What the window manager does; Robolectric keeps the window hidden, so no animation runs. */
    private fun PairDeviceActivity.showWindow(shown: Boolean) {
        window.decorView.viewRootImpl.dispatchAppVisibility(shown)
        idle()
    }

    private fun PairDeviceActivity.navController() =
        (supportFragmentManager.findFragmentById(R.id.pair_device_nav_host_fragment) as NavHostFragment).navController

    /**
     * The !! fails if the navigation controller has no current destination.
     */
    private fun PairDeviceActivity.screen(): Int = navController().currentDestination!!.id

    /**
     * Returns the activity-scoped BleViewModel, which is the instance already created for this
     * activity if there is one.
     */
    private fun PairDeviceActivity.bleViewModel() = ViewModelProvider(this)[BleViewModel::class.java]

    /** Taps the list row that shows this text. */
    private fun PairDeviceActivity.tapRow(list: Int, text: String) {
        val recycler = findViewById<RecyclerView>(list)
        // The hidden window never lays out the list, so it is measured and placed at 1080 by 1920
        // by hand. Only after that are the adapter's rows bound as child views.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        val rows = (0 until recycler.childCount).map { recycler.getChildAt(it) }
        // single() fails when no row, or more than one row, contains the text, so the labels used
        // must differ.
        rows.single { row -> ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }.performClick()
    }

    private fun PairDeviceActivity.rowTexts(list: Int): List<String> {
        val recycler = findViewById<RecyclerView>(list)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        // Rows without a deviceNameView, such as a row of buttons, are left out.
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(R.id.deviceNameView)?.text?.toString() }
    }

    private fun PairDeviceActivity.enterName(name: String, pin: String?) {
        findViewById<EditText>(R.id.input_name).setText(name)
        // A null pin leaves the PIN field untouched, for the case where that field is hidden.
        pin?.let { findViewById<EditText>(R.id.input_pin).setText(it) }
        findViewById<View>(R.id.confirmButton).performClick()
    }

    /** Registration handed to the tracking service, the Flutter screen opened, the switch settings cleared. */
    private fun assertPaired(activity: PairDeviceActivity, deviceId: Int, type: DeviceType, name: String) {
        // Finishing is the sign that the registration answer was handled, so the checks that
        // follow can run at once.
        waitFor { activity.isFinishing }
        // Skips other service starts and throws if no LocationService_ start was queued.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == LocationService_::class.java.name }
        // The type extra holds the type's resolveName, and user-name holds the name typed on the
        // name screen.
        assertEquals(listOf(deviceId, type.resolveName, name), listOf(start.getIntExtra("device-id", 0), start.getStringExtra("type"), start.getStringExtra("user-name")))
        assertTrue(start.getStringExtra("jwt")!!.isNotEmpty())
        assertEquals(NormalFlutterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Flutter's settings are reset and, with none saved before the switch, reloaded as defaults
        waitFor { dartEvents.size >= 2 }
        assertEquals(listOf<Any?>("_handleAppReset", "_handleSettingsChanged"), dartEvents.take(2))
        // The device-switch preferences must hold nothing after a successful pairing.
        assertTrue(app.getSharedPreferences(SettingsKeys.deviceSwitchPrefsName, Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun accountDeviceListIsShownAndADeviceIsPicked() {
        val pairing = openPairing(DeviceType.GPSAUGE_MI6_BLE)
        assertEquals(R.id.selectDeviceFragment, pairing.screen())
        // no device nearby: after the search the buttons row offers to connect manually
        idle(10)
        // The idle(10) before this moved 10 050 ms of looper time, long enough for the search to
        // run and end with nothing found.
        pairing.findViewById<View>(R.id.connectManuallyButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button of the manual-connect dialog leads to the account login once the
        // looper runs.
        idle()
        assertEquals(R.id.loginFragment_, pairing.screen())

        // the www server's "invalid_credentials" marks the fields, then the right password lists the devices
        pairing.findViewById<EditText>(R.id.input_username).setText("100200")
        pairing.findViewById<EditText>(R.id.input_password).setText("wrong")
        pairing.findViewById<View>(R.id.login_button).performClick()
        // The server refuses the wrong password asynchronously, so the test polls for the password
        // field's error.
        waitFor { pairing.findViewById<EditText>(R.id.input_password).error == pairing.getString(R.string.login_wrong_login) }
        pairing.findViewById<EditText>(R.id.input_password).setText("fleet-pass-1")
        pairing.findViewById<View>(R.id.login_button).performClick()
        waitFor { pairing.screen() == R.id.selectDeviceListFragment }
        // back from the list, the login stays until it lists the devices again
        pairing.navController().popBackStack()
        idle()
        assertEquals(R.id.loginFragment_, pairing.screen())
        pairing.findViewById<View>(R.id.login_button).performClick()
        // The credentials are still in the fields, so the login button alone lists the devices
        // again.
        waitFor { pairing.screen() == R.id.selectDeviceListFragment }
        idle()
        // only known device types that are not shared, or shared with extended rights
        assertEquals(listOf("Truck 12", "Van 3"), pairing.rowTexts(R.id.recyclerView))

        pairing.tapRow(R.id.recyclerView, "Van 3")
        idle()
        assertEquals(R.id.enterDeviceNameFragment, pairing.screen())
        // Picking from the account list switches the view model's type from GPSAUGE_MI6_BLE to the
        // API variant, and the pairing then reports that variant.
        assertEquals(DeviceType.GPSAUGE_MI6_BLE_API, pairing.bleViewModel().deviceType)
        // the list item brings its own connect PIN, so none is asked for
        assertEquals(View.GONE, pairing.findViewById<View>(R.id.input_pin).visibility)
        pairing.enterName("Van 3", null)
        assertPaired(pairing, 233410, DeviceType.GPSAUGE_MI6_BLE_API, "Van 3")
        val register = server.requests("mobile/extender").single().form
        // The PIN that came with the list item is sent as devicePin, although none was typed.
        assertEquals(listOf("4711", "GPSAUGE_MOBILE"), listOf(register["devicePin"], register["productType"]))
    }

    /** An MI6 BLE extender advertising nearby is found, picked and connected to (advertising + GATT server). */
    private fun connectToAdvertisingExtender(): Pair<PairDeviceActivity, BleViewModel> {
        val adapter = (app.getSystemService(BluetoothManager::class.java)).adapter
        // Bluetooth is switched on before the screen opens, so the scan can start.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val pairing = openPairing(DeviceType.GPSAUGE_MI6_BLE)

        // an MI6 BLE advert: local name, manufacturer data holding the 20-bit device id 233410
        val id = 233410 shl 4
        // Worked example: 233410 is 0x38FC2, and shifted by 4 it becomes 0x38FC20, so the id bytes
        // written are 0x38, 0xFC and 0x20. Each advert entry starts with a length byte that counts
        // its type byte plus its data: 7 is 0x09 plus six name bytes, and 4 is 0xFF plus three id
        // bytes.
        val advert = byteArrayOf(7, 0x09) + "MI6BLE".toByteArray() +
            byteArrayOf(4, 0xFF.toByte(), (id shr 16).toByte(), (id shr 8).toByte(), id.toByte())
        // parseFromBytes is hidden from the public SDK, so it is reached by reflection, with a
        // null receiver because the method is static.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advert) as ScanRecord
        // The scan result has an RSSI of -50 and a timestamp of 0.
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -50, 0L)
        // Queued in the shadow scanner and delivered once the screen starts scanning.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
        // the search starts 4 s after the screen opens
        idle(5)
        // The idle(5) before this moved 5050 ms, past the 4 s delay before the search begins.
        val label = DeviceType.GPSAUGE_MI6_BLE.typeName + " 233410"
        // The row shows the type name followed by the decimal id, which proves the id was read
        // from the advert.
        assertEquals(listOf(label), pairing.rowTexts(R.id.recycler_view))

        // picking it fetches its requirements and connects
        pairing.tapRow(R.id.recycler_view, label)
        waitFor { pairing.screen() == R.id.connectDeviceFragment }
        // The picked id reaches the requirements request as its device query parameter.
        assertEquals("233410", server.requests("mobile/extender/requirements").single().query["device"])
        val ble = pairing.bleViewModel()
        // The state is true here, before the device subscribes; deviceSubscribes then expects
        // false.
        waitFor { ble.connectionState.value == true }
        // advertising the picked device's id, for the extender to find the phone
        assertArrayEquals("233410".toByteArray(), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.manufacturerSpecificData[0xCCCC])
        return pairing to ble
    }

    /** The extender subscribes to the indication of the phone's GATT server. */
    private fun BleViewModel.deviceSubscribes() {
        // The !! fails if the view model has not opened its GATT server. The descriptor is looked
        // up by the service, characteristic and descriptor UUIDs from BleUuids.
        val descriptor = gattServer!!.getService(BleUuids.serviceUuid).getCharacteristic(BleUuids.characteristicUuid).getDescriptor(BleUuids.descriptorUuid)
        // Calls the server callback directly, as the Bluetooth stack would for a remote write:
        // request id 1, not a prepared write, response needed, offset 0, and a value that enables
        // indications.
        serverCallback.onDescriptorWriteRequest(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11"), 1, descriptor,
            false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
        // Gives 1050 ms of looper time to the work the callback starts.
        idle(1)
        assertEquals(false, connectionState.value)
    }

    @Test
    fun bleSearchConnectsAndRegistersTheExtenderWithItsPin() {
        // the "connected" sound (a placeholder resource) plays as a one-second clip
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val (pairing, ble) = connectToAdvertisingExtender()

        // the device subscribes to the indication: connected, the animation plays to its end, then on to the name
        ShadowChoreographer.setPaused(true)
        // With the choreographer paused and a 16 ms frame delay, animation frames run only while
        // idle advances the looper clock.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The window must be visible before any animation can run.
        pairing.showWindow(true)
        ble.deviceSubscribes()
        // 15 050 ms of looper time lets the animation and the one-second clip finish before the
        // screen is checked.
        idle(15)
        assertEquals(R.id.enterDeviceNameFragment, pairing.screen())

        // the requirements ask for the PIN; a wrong one is asked again
        assertEquals(View.VISIBLE, pairing.findViewById<View>(R.id.input_pin).visibility)
        // 1111 is refused, and the error appears asynchronously on the PIN field.
        pairing.enterName("Van 3", "1111")
        waitFor { pairing.findViewById<EditText>(R.id.input_pin).error != null }
        assertEquals(pairing.getString(R.string.pin_invalid), pairing.findViewById<EditText>(R.id.input_pin).error)
        // 4711 is accepted. The name is typed again because enterName always sets it.
        pairing.enterName("Van 3", "4711")
        assertPaired(pairing, 233410, DeviceType.GPSAUGE_MI6_BLE, "Van 3")
    }

    @Test
    fun leavingThePairingScreenReleasesTheLink() {
        // The MediaInfo sets a 1000 ms duration and no preparation delay, so the clip ends once
        // the looper moves past one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val (pairing, ble) = connectToAdvertisingExtender()
        // Counts registered receivers whose class is BleViewModel or nested in it, because nested
        // class names begin with the outer class name.
        val receivers = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith(BleViewModel::class.java.name) } }
        assertEquals(1, receivers())

        // Back while connecting (before the device subscribes) closes the link
        pairing.onBackPressed()
        // After Back, the GATT server and connection state are null and the BleViewModel receiver
        // is unregistered; all three are checked in one assertion.
        assertEquals(listOf(null, null, 0), listOf(ble.gattServer, ble.connectionState.value, receivers()))
    }
}
