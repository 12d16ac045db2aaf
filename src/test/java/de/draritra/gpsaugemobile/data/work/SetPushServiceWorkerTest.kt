/*
 * Runs SetPushServiceWorker against the ServerStandIn server. run() enqueues a request, waits
 * until WorkManager has stored it, then marks its constraints met through the test driver. With a
 * synchronous executor the worker runs right there, so the WorkInfo read afterwards already holds
 * the outcome. signIn stores the JWT the worker sends.
 */
package de.draritra.gpsaugemobile.data.work

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.config.MobileApp
import app.config.ServerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class SetPushServiceWorkerTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private lateinit var server: ServerStandIn

    @Before
    fun setUp() {
        server = ServerStandIn.start(null)
        // The worker's HTTP calls go to this base URL.
        ServerConfig.apiBaseUrl = server.apiBaseUrl()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun signIn(jwt: String) = app.serviceLocator.settings.head().getAuthentication().setJwt(jwt)

    /** Runs the request as WorkManager does once a network is there. */
    private fun run(request: WorkRequest): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        // result.get() blocks until the request is stored, so the test driver can find it by id.
        workManager.enqueue(request).result.get()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(request.id)
        return workManager.getWorkInfoById(request.id).get()!!
    }

    @Test
    fun tokenIsPutToTheServer() {
        signIn(server.issueJwt(5))
        assertEquals(WorkInfo.State.SUCCEEDED, run(SetPushServiceWorker.buildRequest(app, "FCM", "token-1")).state)
        val put = server.requests("mobile/push/set").single()
        // The test server reports device 5, the id the JWT was issued for.
        assertEquals(listOf("PUT", 5, "FCM", "token-1"), listOf(put.method, put.device, put.form["messaging_service"], put.form["messaging_token"]))
    }

    @Test
    fun refusedOrMissingTokenFails() {
        signIn("not-issued")
        assertEquals(WorkInfo.State.FAILED, run(SetPushServiceWorker.buildRequest(app, "FCM", "token-1")).state)
        // The server refuses a JWT it did not issue with 401, and the work fails rather than being
        // retried.
        assertEquals(listOf(401), server.requests("mobile/push/set").map { it.status })
        // No token on the app: nothing is sent
        signIn("")
        assertEquals(WorkInfo.State.FAILED, run(SetPushServiceWorker.buildRequest(app, "FCM", "token-1")).state)
        // There is still only one request: with an empty JWT the worker fails without calling the
        // server.
        assertEquals(1, server.requests("mobile/push/set").size)
    }

    @Test
    fun unreachableServerIsRetried() {
        signIn(server.issueJwt(5))
        server.close()
        val info = run(SetPushServiceWorker.buildRequest(app, "FCM", "token-1"))
        // With the server closed, the work is back in ENQUEUED after one attempt, scheduled again
        // rather than failed.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, 1), listOf(info.state, info.runAttemptCount))
    }
}
