/*
 * Adds Activity helpers that check whether a permission is permanently denied and pick the
 * requested orientation from the tablet flag.
 */
package app.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Returns true only when the permission is denied and the system suggests no rationale for asking
 * again.
 */
fun Activity.isPermissionPermanentlyDenied(permission: String) =
    ContextCompat.checkSelfPermission(
        this,
        permission
    ) == PackageManager.PERMISSION_DENIED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                permission
            )

/**
 * Allows all orientations on tablets and restricts phones to portrait.
 */
fun Activity.setTabletLandscapeOrientation() {
    requestedOrientation = if (isTablet()) {
        ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    } else {
        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }
}
