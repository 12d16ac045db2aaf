package connection

import app.config.MobileApp
import app.config.ServerConfig
import app.core.ElapsedClock
import app.model2.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class InternetConnectionCheckerTest {

    @Test
    fun serverTimeDecidesConnectionStateAndDataAllowedMasksIt() {
        val serviceLocator = (RuntimeEnvironment.getApplication() as MobileApp).serviceLocator
        serviceLocator.settings.head().getConfig().checkInternetInterval = 0
        val checker = InternetConnectionChecker(serviceLocator)
        val server = ServerStandIn.start(null)
        try {
            ServerConfig.apiBaseUrl = server.apiBaseUrl()

            // without a network nothing is checked
            checker.updateConnectionState()
            assertEquals(ConnectionState.DISCONNECTED, serviceLocator.connectionStatus)
            assertTrue(server.requests("time").isEmpty())

            // a new network starts as "no internet" until the server answers
            serviceLocator.connectionStatus = ConnectionState.CONNECTED_NO_INTERNET
            checker.updateConnectionState()
            assertEquals(1, server.requests("time").size)
            assertNotNull(ElapsedClock.currentTimeOrNull())
            // CONNECTED reads as CONNECTED_NO_INTERNET while data is not allowed
            assertEquals(ConnectionState.CONNECTED_NO_INTERNET, serviceLocator.connectionStatus)
            serviceLocator.isDataAllowed = true
            assertEquals(ConnectionState.CONNECTED, serviceLocator.connectionStatus)
            serviceLocator.isDataAllowed = false
            assertEquals(ConnectionState.CONNECTED_NO_INTERNET, serviceLocator.connectionStatus)
            serviceLocator.isDataAllowed = true
        } finally {
            server.close()
        }

        // the server is gone: the check fails instead of hanging
        assertFalse(checker.checkInternet())
        checker.updateConnectionState()
        assertEquals(ConnectionState.CONNECTED_NO_INTERNET, serviceLocator.connectionStatus)
    }
}
