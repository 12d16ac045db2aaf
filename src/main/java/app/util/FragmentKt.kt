/*
 * Gives fragments a permission-denial check and an error snackbar. Both need the fragment to be
 * attached. With no context or activity, the check reports the permission as permanently denied.
 * With no view, no snackbar is shown.
 */
package app.util

import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.error.ErrorMessageException
import com.google.android.material.snackbar.Snackbar
import de.draritra.gpsaugemobile.R
import java.io.IOException

/**
 * Gets whether a permission is permanently denied.
 */
internal fun Fragment.isPermissionPermanentlyDenied(permission: String) =
    context?.let { context ->
        activity?.let { activity ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission
            )

        } ?: true
    } ?: true

/**
 * Shows an error snackbar.
 */
internal fun Fragment.showErrorSnackbar(exception: Exception?) {
    // Get the view
    view?.let { view ->
        // Get the error message
        val message =
            if (exception is IOException)
                // Any IOException maps to the generic no-result text rather than to its own
                // message.
                view.context.getString(R.string.api_no_result)
            else if (exception is ErrorMessageException)
                // Error message exceptions carry their own display text; any other exception, and
                // null, fall through to the internal error text.
                exception.errorMessage
            else
                view.context.getString(R.string.internal_error)

        // Show the snackbar
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            .show()
    }
}
