/*
 * Drives PermissionRequest.request on Robolectric. A missing permission makes the host start
 * PermissionHelperActivity with a "uuid" extra; that activity asks for the permission, hands the
 * result to the request's callbacks and finishes. A permission already held reports granted at
 * once. The private static "instances" map, read by reflection, holds the pending requests.
 */
package app.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import de.draritra.gpsaugemobile.ui.utils.PermissionHelperActivity
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun requestGoesThroughHelperActivityAndReportsResult() {
        val results = mutableListOf<String>()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // It is called twice, so both rounds share one host and one results list; the last
        // argument calls whatever callback it receives with true.
        val request = {
            PermissionRequest.request(
                host, listOf(Manifest.permission.CAMERA),
                { results += "granted" }, { results += "denied" }, { it(true) }
            )
        }
        request()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(PermissionHelperActivity::class.java.name, intent.component!!.className)
        val uuid = UUID.fromString(intent.getStringExtra("uuid"))
        // It is built from the intent the host started, so the helper carries the same uuid the
        // request was stored under.
        val activity = Robolectric.buildActivity(PermissionHelperActivity::class.java, intent).create().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("denied"), results)
        assertTrue(activity.isFinishing)
        // the finished request is gone
        assertFalse(PermissionRequest.attach(uuid, activity))

        // already granted: no helper activity, granted at once, and the request is not kept
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Comparing this map's size before and after the call shows that a request granted at once
        // is never stored.
        val kept = PermissionRequest::class.java.getDeclaredField("instances").apply { isAccessible = true }.get(null) as Map<*, *>
        val before = kept.size
        request()
        assertEquals(before, kept.size)
        // Draining every activity the host started since then makes any helper start visible here.
        val started = generateSequence { shadowOf(host).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == PermissionHelperActivity::class.java.name })
        assertEquals(listOf("denied", "granted"), results)
    }
}
