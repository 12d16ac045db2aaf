package app.api

import android.os.Looper
import app.config.MobileApp
import app.config.ServerConfig
import app.error.ApiErrorException
import app.error.ApiWwwErrorException
import app.viewmodel.PinViewModel
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ServerStandIn

/**
 * The REST client, the www device list and the time call as the service locator builds them, against the
 * server stand-in on 127.0.0.1 (accounts, devices and config from stubs/server/standin-data.properties).
 */
@RunWith(RobolectricTestRunner::class)
class RemoteApiClientTest {
    private lateinit var server: ServerStandIn
    private val app get() = RuntimeEnvironment.getApplication() as MobileApp
    private val api get() = app.serviceLocator.locationClient
    private val auth get() = app.serviceLocator.settings.head().getAuthentication()

    @Before
    fun startServer() {
        server = ServerStandIn.start(null)
        ServerConfig.apiBaseUrl = server.apiBaseUrl()
        ServerConfig.wwwBaseUrl = server.wwwBaseUrl()
        ServerConfig.serverHost = server.host()
        ServerConfig.serverPort = server.udpPort()
    }

    @After
    fun stopServer() = server.close()

    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun <V> await(deferred: Deferred<V, Exception>): V = await(deferred.promise)

    private fun <V> await(promise: Promise<V, Exception>): V {
        idleUntil { promise.isDone() }
        return promise.get()
    }

    private fun <V> failure(deferred: Deferred<V, Exception>): Exception {
        idleUntil { deferred.promise.isDone() }
        assertTrue("expected a failure", deferred.promise.isFailure())
        return deferred.promise.getError()
    }

    /** Logs in with account and password and keeps the JWT as the tracking service does. */
    private fun login(): Int {
        val response = await(api.loginWithPassword(100200, "fleet-pass-1", "Android", "Phone", "uid-1", null, null))
        auth.setDeviceId(response.deviceId)
        auth.setJwt(response.jwt)
        return response.deviceId
    }

    @Test
    fun loginWithPassword_givesDeviceAndJwt_wrongPasswordIsTheWrongLoginError() {
        val response = await(api.loginWithPassword(100200, "fleet-pass-1", "Android", "Phone", "uid-1", "FCM", "push-1"))
        assertEquals(900001, response.deviceId)
        assertEquals(3, response.jwt.split(".").size)
        val form = server.requests("mobile/register").single().form
        assertEquals("Phone", form["device_name"])
        assertEquals("push-1", form["messaging_token"])

        val error = failure(api.loginWithPassword(100200, "wrong", "Android", null, null, null, null))
        error as ApiErrorException
        assertEquals(403, error.statusCode)
        assertEquals("invalid user or password", error.apiError?.message)
    }

    @Test
    fun loginWithToken_givesTheTokensDevice_unknownTokenIsRefused() {
        val response = await(api.fetchDeviceByToken("5b8f2c1e-7d4a-4e0b-9a61-3c2d1f0e9b77", "Android", "uid-1", null, null))
        assertEquals(212750, response.deviceId)
        assertEquals(403, (failure(api.fetchDeviceByToken("nope", "Android", null, null, null)) as ApiErrorException).statusCode)
    }

    @Test
    fun extenderRequirementsAndRegistration_wrongPinNeedsPin() {
        assertFalse(await(api.fetchDevice(212750)).pin)
        assertTrue(await(api.fetchDevice(233410)).pin)

        val pin = PinViewModel(app)
        pin.register(233410, "Van 3", 1)
        idleUntil { pin.needsPin.value == true }
        assertEquals(true, pin.needsPin.value)
        assertNull(pin.result.value)

        pin.register(233410, "Van 3", 4711)
        idleUntil { pin.result.value != null }
        assertEquals(233410, pin.result.value!!.deviceId)
        val form = server.requests("mobile/extender").last().form
        assertEquals("GPSAUGE_MOBILE", form["productType"])
        assertEquals("Van 3", form["deviceName"])
    }

    @Test
    fun pushTokenUpdate_sendsTheTokenWithTheDevicesJwt() {
        val device = login()
        assertTrue(await(api.updateMessagingToken("FCM", "push-2", null)).success)
        val request = server.requests("mobile/push/set").single()
        assertEquals(device, request.device)
        assertEquals("push-2", request.form["messaging_token"])
    }

    @Test
    fun config_sameVersionKeepsConfig_newerVersionBringsIt() {
        login()
        val same = await(api.checkForUpdate(3, false))
        assertEquals(3, same.version)
        assertNull(same.values)

        server.setConfig(4, mapOf("transport_mode" to "UDP"))
        val newer = await(api.checkForUpdate(3, false))
        assertEquals(4, newer.version)
        assertEquals("UDP", newer.values!!["transport_mode"])
        assertEquals("1.13.1", server.requests("mobile/config/version").last().query["appVersion"])
    }

    @Test
    fun unauthorisedAnswer_resetsTheApp() {
        login()
        auth.setJwt("not.issued.here")
        assertEquals(401, (failure(api.checkForUpdate(3, false)) as ApiErrorException).statusCode)
        assertEquals(0x46253846, app.resetCode)
        assertEquals("", app.serviceLocator.settings.head().getAuthentication().getJwt())
    }

    @Test
    fun doi_sendAndPollWithConfirmIds() {
        val device = login()
        assertTrue(await(api.sendData("7", "{\"text\":\"hi\"}", 0L)).success)
        val sent = server.requests("mobile/doi/send").single().form
        assertEquals("1970-01-01T00:00:00Z", sent["date"])
        assertEquals("{\"text\":\"hi\"}", sent["data"])

        val id = server.queueDoi(device, 9, "{\"order\":12}")
        val messages = await(api.confirmMessages(null))
        assertEquals(id, messages.single().messageId)
        assertEquals(9, messages.single().serviceId)
        assertEquals(12, messages.single().data.asJsonObject["order"].asInt)

        assertEquals(0, await(api.confirmMessages(arrayOf(id))).size)
        assertEquals("$id", server.requests("mobile/doi/poll").last().query["confirm_ids"])
    }

    @Test
    fun diagnostics_sentWithToken_droppedWithout() {
        login()
        app.serviceLocator.settings.head().getConfig().sendDiagnostics = true
        api.reportDiagnostics("batteryLevel" to 80)
        idleUntil { server.requests("mobile/diagnostics/set").isNotEmpty() }
        assertEquals("80", server.requests("mobile/diagnostics/set").single().form["values[batteryLevel]"])

        auth.setJwt("")
        api.reportDiagnostics("batteryLevel" to 79)
        Thread.sleep(200)
        assertEquals(1, server.requests("mobile/diagnostics/set").size)
        assertEquals(0, await(task { app.database.trackDao.count() }))
    }

    @Test
    fun accountDeviceList_fromTheWwwServer_wrongPasswordIsInvalidCredentials() {
        val devices = await(app.serviceLocator.apiClient.getDevices(100200, "fleet-pass-1"))
        assertEquals(listOf(212750L, 233410L, 250020L), devices.map { it.deviceId })
        assertEquals(4711, devices[1].mobileConnectPin)

        val error = failure(app.serviceLocator.apiClient.getDevices(100200, "wrong"))
        assertEquals("invalid_credentials", (error as ApiWwwErrorException).reason)
    }

    @Test
    fun serverTime() {
        val before = System.currentTimeMillis()
        val ts = await(app.serviceLocator.restClient.fetchTimestamp()).timestamp
        assertTrue(ts >= before && ts <= System.currentTimeMillis())
    }
}
