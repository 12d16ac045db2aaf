/*
 * Drives the phone login screen end to end under Robolectric, against a local HTTP server that
 * each test starts and whose base URLs replace the ones in ServerConfig. Each test opens
 * LoginActivity and either enters credentials or stores a token first. It then checks three things
 * together: the requests the server recorded, the LocationService_ start queued on the application
 * shadow, and the Flutter activity start along with the method names Dart received on the app's
 * channel. Server answers arrive off the main thread, so checks that follow a login poll through
 * waitFor instead of asserting at once.
 */
package de.draritra.gpsaugemobile.ui.onboarding.login

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.config.MobileApp
import app.config.ServerConfig
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.service.location.LocationService_
import de.draritra.gpsaugemobile.ui.NormalFlutterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.ServerStandIn

/**
 * Phone login (app tracking) against the server stand-in, on the screen WelcomeActivity opens.
 */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    /**
     * The Robolectric application cast to MobileApp; the cast throws if the test runs under
     * another application class.
     */
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private lateinit var server: ServerStandIn
    /**
     * Method names that Dart received on the app channel, in order. Each test gets a new instance
     * of this class, so the list starts empty every time.
     */
    private val dartEvents = mutableListOf<Any?>()

    @Before
    fun setUp() {
        // A fresh server for every test, closed in tearDown. Its URLs are set before any screen
        // opens, so requests made from that screen go to this server.
        server = ServerStandIn.start(null)
        ServerConfig.apiBaseUrl = server.apiBaseUrl()
        ServerConfig.wwwBaseUrl = server.wwwBaseUrl()
        // Records only the "method" entry of each call's argument map and answers with success, so
        // the native call completes. The !! makes setup fail if the app has no Flutter engine.
        app.flutterEngine!!.dartExecutor.setDartMethodCallHandler("de.draritra.gpsaugemobile/flutter") { call, result ->
            dartEvents.add((call.arguments as Map<*, *>)["method"])
            result.success(null)
        }
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Polls for up to 5 s of wall-clock time and runs the main looper's pending tasks between
     * checks, because server answers come back on other threads. The final assertTrue fails the
     * test if the condition never held within that time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun openLogin(): LoginActivity {
        // setup() runs create, start, resume and visible. The extra idle then runs the tasks those
        // steps posted, such as the start-up login with a stored token.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun LoginActivity.field(id: Int) = findViewById<EditText>(id)

    private fun LoginActivity.login(account: String, password: String) {
        field(R.id.input_username).setText(account)
        field(R.id.input_password).setText(password)
        // Only fills the fields and clicks. Validation errors appear at once, while a valid entry
        // shows a confirmation dialog that confirm() answers.
        findViewById<Button>(R.id.login_button).performClick()
    }

    private fun confirm() {
        // Takes the most recent dialog, so it must follow the click that showed it; the cast
        // throws if no dialog is shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The tracking service start asked for since the last call (the tab-admin bind is skipped). */
    private fun trackingStart(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component!!.className == LocationService_::class.java.name }

    /** The tracking service was started for this device, with its JWT, as the phone's own tracker. */
    private fun assertTrackingStartedFor(deviceId: Int) {
        // The !! fails when no LocationService_ start was queued since the service queue was last
        // drained.
        val intent = trackingStart()!!
        // Both values are compared as one list, so a failure shows them side by side. A missing
        // device-id reads as -1, which never matches a real id.
        assertEquals(listOf(deviceId, "GPSAUGE_MOBILE"), listOf(intent.getIntExtra("device-id", -1), intent.getStringExtra("type")))
        assertTrue(intent.getStringExtra("jwt")!!.isNotEmpty())
    }

    /** The phone's Flutter screen is opened on the cached engine, and the login screen is gone. */
    private fun assertFlutterOpened(login: LoginActivity) {
        val flutter = shadowOf(app).nextStartedActivity
        assertEquals(NormalFlutterActivity::class.java.name, flutter.component!!.className)
        assertEquals("gpsauge_mobile", flutter.getStringExtra("cached_engine_id"))
        assertTrue(login.isFinishing)
        // activityClass is LoginActivity while the screen shows, as the first test checks, and
        // null once the screen is left.
        assertNull(app.activityClass)
        // Exactly one Dart call is expected, so a repeated login notification also fails here.
        assertEquals(listOf<Any?>("_handleDidLoginExtendedDevice"), dartEvents)
    }

    @Test
    fun accountAndPasswordRegisterThePhone() {
        val login = openLogin()
        assertEquals(LoginActivity::class.java, app.activityClass)
        // The account is padded with spaces, yet the register form below must carry "100200", so
        // the spaces are trimmed before sending.
        login.login(" 100200 ", "fleet-pass-1")
        confirm()
        waitFor { login.isFinishing }

        // single() also fails if the register request was sent twice.
        val register = server.requests("mobile/register").single()
        assertEquals(listOf("100200", "Android"), listOf(register.form["user"], register.form["device_type"]))
        assertTrackingStartedFor(900001)
        assertFlutterOpened(login)
    }

    @Test
    fun wrongPasswordOrEmptyFieldIsRefused() {
        val login = openLogin()
        val account = login.field(R.id.input_username)
        val password = login.field(R.id.input_password)

        // empty or non-numeric fields are refused before anything is sent or asked
        login.login("100200", "")
        // The account here is numeric, so the error that appears is the empty-password one.
        assertEquals(login.getString(R.string.login_error_message_password_empty), password.error)
        // A non-numeric account gets the same message as an empty one.
        login.login("abc", "fleet-pass-1")
        assertEquals(login.getString(R.string.login_error_message_username_empty), account.error)
        // No dialog has appeared in this test so far, so null proves that neither invalid entry
        // reached the confirmation.
        assertNull(ShadowDialog.getLatestDialog())

        // cancelling the confirmation sends nothing either
        login.login("100200", "wrong")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs anything the cancel posted before the server's request log is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.requests("mobile/register").isEmpty())

        // a wrong password is answered 403 and marked on both fields
        login.login("100200", "wrong")
        confirm()
        // The 403 answer arrives asynchronously, and the account field's error is the sign that it
        // was handled.
        waitFor { account.error != null }
        assertEquals(login.getString(R.string.login_wrong_login), account.error)
        assertEquals(login.getString(R.string.login_wrong_login), password.error)
        // Exactly one request, answered 403: the cancelled attempt sent nothing and the refused
        // one was not retried.
        assertEquals(listOf(403), server.requests("mobile/register").map { it.status })
        assertFalse(login.isFinishing)
        // Drains the queued service starts and finds no tracking service among them.
        assertNull(trackingStart())
    }

    @Test
    fun storedTokenLogsInOnce() {
        // as the deep link or the install referrer stores it
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Stored before the activity opens, so the token login runs without input or confirmation.
        prefs.edit().putString("auth_token", "5b8f2c1e-7d4a-4e0b-9a61-3c2d1f0e9b77").commit()
        val login = openLogin()
        waitFor { login.isFinishing }

        // The token is removed once it has been used, so a later launch does not register with it
        // again.
        assertFalse(prefs.contains("auth_token"))
        // The token reaches the token endpoint's form unchanged, and exactly one such request is
        // made.
        assertEquals("5b8f2c1e-7d4a-4e0b-9a61-3c2d1f0e9b77", server.requests("mobile/register/token").single().form["token"])
        assertTrackingStartedFor(212750)
        assertFlutterOpened(login)
    }
}
