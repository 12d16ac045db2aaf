/*
 * Checks the startup that Robolectric performs from the manifest's application class. One test
 * walks through, in order, what MobileApp.onCreate leaves behind: the database, the service
 * locator, the Kovenant dispatchers, the cached Flutter engine with its channels, and the
 * tab-admin service binding. Every check reads static or application-wide state. The checks
 * therefore describe a freshly created application, as Robolectric makes one for each test.
 */
package app.config

import android.os.Looper
import de.draritra.gpsaugemobile.GpsAugeMobile_
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.ui.KovenantUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The application the manifest names starts as MobileApp.onCreate joins it.
 */
@RunWith(RobolectricTestRunner::class)
class MobileAppStartTest {

    @Test
    fun applicationStartsFromManifest() {
        val app = RuntimeEnvironment.getApplication()
        // The application is the generated subclass; the cast that follows gives access to
        // MobileApp's members.
        assertTrue(app is GpsAugeMobile_)
        app as MobileApp
        assertSame(app, GpsAugeMobile_.getInstance())

        // Room database "local-database" opens at schema version 6
        val db = app.database.openHelper.writableDatabase
        assertTrue(db.isOpen)
        assertEquals(6, db.version)
        assertTrue(app.getDatabasePath("local-database").exists())

        // service locator built and shared statically
        assertSame(app.serviceLocator, MobileApp.currentServiceLocator())
        // A fresh settings store starts with device id 0.
        assertEquals(0, app.serviceLocator.settings.head().getAuthentication().getDeviceId())

        // Kovenant: worker and callbacks on one dispatcher, UI on the main looper
        assertSame(Kovenant.context.workerContext.dispatcher, Kovenant.context.callbackContext.dispatcher)
        var ranOnMain = false
        // offer() only queues the task; the flag becomes true only if the task runs on the main
        // looper, which the next line drives.
        KovenantUi.uiContext.dispatcher.offer { ranOnMain = Looper.myLooper() == Looper.getMainLooper() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ranOnMain)

        // Flutter engine cached, with DevicePlugin's channels (not GpsAugeTabPlugin's)
        val engine = FlutterEngineCache.getInstance().get("gpsauge_mobile")
        assertSame(app.flutterEngine, engine)
        val dart = engine!!.dartExecutor
        var answered: Boolean? = null
        // Both success and error mean a handler exists for getDeviceId, so both count as answered;
        // only notImplemented sets false.
        dart.invokeMethodFromDart("de.draritra.gpsaugemobile/devicedata", "getDeviceId", null, object : MethodChannel.Result {
            override fun success(result: Any?) { answered = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true }
            override fun notImplemented() { answered = false }
        })
        assertEquals(true, answered)
        // false means no stream handler is registered for rs232, because the non-tab start does
        // not register one.
        assertFalse(dart.listenFromDart("de.draritra.gpsaugemobile/rs232", null, EventChannel.EventSink { }))

        // tab-admin service bind attempted
        assertTrue(shadowOf(app).boundServiceConnections.contains(app.tabAdminConnection))
    }
}
