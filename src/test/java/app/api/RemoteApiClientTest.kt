/*
 * Robolectric test of remoteApi against a local server that starts before each test and closes
 * after it. ServerConfig's base URLs, host and UDP port are pointed at that server. Calls complete
 * through the main looper, so await and failure keep running it until the promise settles.
 */
package app.api

import android.os.Looper
import app.config.MobileApp
import app.config.ServerConfig
import app.error.ApiErrorException
import nl.komponents.kovenant.Deferred
import org.junit.After
import org.junit.Assert.assertEquals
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
 * The REST client as the service locator builds it, against the server stand-in on 127.0.0.1 (accounts,
 * devices and config from stubs/server/standin-data.properties): what the flow tests do not reach.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteApiClientTest {
    private lateinit var server: ServerStandIn
    /**
     * These are getters, so each use reads the current application's service locator and settings.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MobileApp
    private val api get() = app.serviceLocator.remoteApi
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

    /**
     * Polls about every 10 ms for at most 10,000 ms. On a timeout it returns without an error, and
     * the caller's next step then meets a promise that has not settled.
     */
    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun <V> await(deferred: Deferred<V, Exception>): V {
        idleUntil { deferred.promise.isDone() }
        return deferred.promise.get()
    }

    private fun <V> failure(deferred: Deferred<V, Exception>): Exception {
        idleUntil { deferred.promise.isDone() }
        assertTrue("expected a failure", deferred.promise.isFailure())
        return deferred.promise.getError()
    }

    @Test
    fun config_sameVersionKeepsConfig_unauthorisedAnswerResetsTheApp() {
        auth.setDeviceId(5)
        // A token issued for device 5, which matches the id just set.
        auth.setJwt(server.issueJwt(5))
        // the same version, app not updated: no config comes, the caller keeps its own
        assertNull(await(api.checkForUpdate(3, false)).values)

        auth.setJwt("not.issued.here")
        // A token the server never issued gets a 401. The next assertion checks that this answer
        // also set app.resetCode.
        assertEquals(401, (failure(api.checkForUpdate(3, false)) as ApiErrorException).statusCode)
        assertEquals(0x46253846, app.resetCode)
    }
}
