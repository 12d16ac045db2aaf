/*
 * Launches MainFlutterActivity on the cached Flutter engine and checks where it leads. With a
 * device id, all permissions, GPS on and battery optimisation ignored, it stays open, Dart reports
 * the launch and LocationService_ is started. Without a device id, it starts the onboarding
 * activity stored on MobileApp, finishes and never calls Dart. DartSide answers the engine's calls
 * and records their names in events().
 */
package de.draritra.gpsaugemobile.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.PowerManager
import app.config.MobileApp
import app.devicedata.DartSide
import app.devicedata.DartSide.Companion.waitFor
import de.draritra.gpsaugemobile.service.location.LocationService_
import de.draritra.gpsaugemobile.ui.onboarding.login.LoginActivity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tab's launcher: the Flutter map when tracking is set up and permitted, else onboarding. */
@RunWith(RobolectricTestRunner::class)
class MainFlutterActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val dart = DartSide(app).apply { handleCalls() }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainFlutterActivity::class.java,
        FlutterActivity.CachedEngineIntentBuilder(MainFlutterActivity::class.java, "gpsauge_mobile").build(app)).setup()

    /** Started services by class (binding the tab-admin app counts as one). */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    @Test
    fun withTrackingAndPermissionsItShowsTheMapAndRestartsTracking() {
        // The device id is what counts as tracking being set up.
        app.serviceLocator.settings.head().getAuthentication().setDeviceId(212750)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

        val screen = launch()
        waitFor("map shown") { "_handleFlutterDidLaunch" in dart.events() }
        assertFalse(screen.get().isFinishing)
        // startedServices drains Robolectric's queue, so each call sees only the starts since the
        // last call.
        assertTrue(LocationService_::class.java.name in startedServices())

        // Home pressed (the app is a home screen) while the app is in front goes to Dart; brought to front it does not
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // The home intent resolves to this activity, so home presses reach it through newIntent.
        assertEquals(MainFlutterActivity::class.java.name,
            app.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name)
        // The brought-to-front intent is not passed to Dart; the plain one is, which gives the
        // single event counted below.
        screen.newIntent(Intent(home).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        screen.newIntent(home)
        waitFor("home button") { "_handleHomeButtonPressed" in dart.events() }
        assertEquals(1, dart.events().count { it == "_handleHomeButtonPressed" })
    }

    @Test
    fun withoutTrackingItOpensTheStoredOnboardingScreen() {
        // with none stored it is WelcomeActivity (OnboardingTest starts there)
        app.activityClass = LoginActivity::class.java
        val screen = launch()
        // Waits until the launcher finishes after handing over to the login screen.
        waitFor("login") { screen.get().isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(LocationService_::class.java.name in startedServices())
        // With the map not shown, no Dart call happens.
        assertTrue(dart.events().isEmpty())
    }
}
