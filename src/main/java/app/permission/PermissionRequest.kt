package app.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.Html
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.core.Producer
import com.google.android.material.snackbar.Snackbar
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.ui.utils.PermissionHelperActivity
import java.util.UUID

/**
 * A permission request, which can be set up within an activity.
 */
class PermissionRequest(
        private val uuid: UUID,
        private val context: Context,
        private val permissions: List<String>,
        private val grantedCallback: () -> Unit,
        private val deniedCallback: () -> Unit,
        private val rationaleCallback: ((Boolean) -> Unit) -> Unit
) {

    /**
     * Set only once the helper activity attaches; until then requestMissing and the finish calls
     * do nothing.
     */
    private var activity: PermissionHelperActivity? = null

    /**
     * Requests the permissions using the [PermissionHelperActivity].
     */
    fun start() {
        // An empty permission list counts as all granted, so the callback runs without starting
        // the helper activity.
        if (hasAllPermissions()) {
            grantedCallback()
            removeAndFinish()
        } else {
            val intent = Intent(context, PermissionHelperActivity::class.java)
            // The helper activity passes this id back to attach and onPermissionsResult to find
            // this request in instances.
            intent.putExtra("uuid", uuid.toString())
            context.startActivity(intent)
        }
    }

    private fun hasAllPermissions(): Boolean {
        return permissions.all { isGranted(it) }
    }

    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs from attach, because the rationale check needs the helper activity rather than the
     * plain context.
     */
    private fun requestPermissions(activity: PermissionHelperActivity) {
        this.activity = activity
        // let's look if anything is missing
        val missing = getMissingPermissions()
        // ... if we should show a hint
        if (missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            // ... then ask for rationale
            rationaleCallback {
                // false drops the request without calling either the granted or the denied
                // callback.
                if (it) {
                    requestMissing()
                } else {
                    removeAndFinish()
                }
            }
        } else {
            // ... otherwise let's directly ask
            requestMissing()
        }
    }

    private fun requestMissing() {
        // Missing permissions are recomputed here, since some may have been granted while the
        // rationale was shown.
        activity?.requestMissingPermissions(getMissingPermissions())
    }

    private fun getMissingPermissions(): List<String> {
        return permissions.filter { !isGranted(it) }
    }

    private fun handleResult(permissions: Array<out String>, grantResults: IntArray) {
        activity?.finish()
        // An empty result array means the system request was interrupted; it is reported as a
        // denial.
        if (grantResults.isEmpty()) {
            // request canceled
            deniedCallback()
            removeAndFinish()
        } else {
           // A single denied permission makes the whole request denied; grantedCallback needs
           // every one granted.
           if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
               deniedCallback()
           } else {
               grantedCallback()
           }
            removeAndFinish()
        }
    }

    private fun removeAndFinish() {
        // After removal, attach returns false and later results for this id are ignored.
        PermissionRequest.instances.remove(uuid)
        activity?.finish()
    }

    companion object {

        /**
         * Lets the helper activity, started with only an id in its intent, reach the request
         * object; entries live as long as the companion object.
         */
        private val instances: MutableMap<UUID, PermissionRequest> = mutableMapOf()

        /**
         * Requests the necessary permissions.
         *
         * @param context the [Context] to start an [android.app.Activity]
         * @param permissions the permissions to request
         * @param grantedCallback the callback in case all permissions are granted
         * @param deniedCallback the callback that is called if some permissions are denied
         * @param rationaleCallback the callback that is called if a rationale should be shown; it
         *                          receives a callback to invoke with `true` to request the
         *                          permissions or with `false` to cancel the request.
         */
        fun request(
                context: Context,
                permissions: List<String>,
                grantedCallback: () -> Unit,
                deniedCallback: () -> Unit,
                rationaleCallback: ((Boolean) -> Unit) -> Unit
        ) {
            // A fresh random id per call keeps concurrent requests apart in instances.
            val uuid = UUID.randomUUID()
            val request = PermissionRequest(uuid, context, permissions, grantedCallback,
                    deniedCallback, rationaleCallback)
            // Registered before start, because attach looks the request up by id once the helper
            // activity runs.
            PermissionRequest.instances[uuid] = request
            request.start()
        }

        /**
         * Requests the necessary permissions.
         *
         * @param context the [Context] to start an [android.app.Activity]
         * @param permissions the permissions to request
         * @param view the view to show the snack bar in case of a denied permission
         * @param rationaleTitleId the `string` resource ID of the title to show for the rationale
         * @param rationaleMessageId the `string` resource ID of the message to show for the rationale
         * @param deniedMessageId the `string` resource ID of the message to show if a permission
         *        was denied
         * @param success the [Runnable] to execute if all permissions were granted
         * @param denied the [Producer] to be called if a permission was denied; if it returns
         *        `true`, no snack bar is shown
         */
        fun requestWithResources(
                context: Context,
                permissions: List<String>,
                view: View,
                @StringRes rationaleTitleId: Int,
                @StringRes rationaleMessageId: Int,
                @StringRes deniedMessageId: Int?,
                success: Runnable,
                denied: Producer<Boolean>?) {
            val title = context.getString(rationaleTitleId)
            val message = context.getString(rationaleMessageId)
            val deniedMessage = deniedMessageId?.let { context.getString(deniedMessageId) }
            requestWithText(context, permissions, view, title, message, deniedMessage, success, denied)
        }

        /**
         * Requests the necessary permissions.
         *
         * @param context the [Context] to start an [android.app.Activity]
         * @param permissions the permissions to request
         * @param view the view to show the snack bar in case of a denied permission
         * @param rationaleTitle the title to show for the rationale
         * @param rationaleMessage the message to show for the rationale
         * @param deniedMessage the message to show if a permission was denied
         * @param success the [Runnable] to execute if all permissions were granted
         * @param denied the [Producer] to be called if a permission was denied; if it returns
         *        `true`, no snack bar is shown
         */
        fun requestWithText(
                context: Context,
                permissions: List<String>,
                view: View,
                rationaleTitle: String,
                rationaleMessage: String,
                deniedMessage: String?,
                success: Runnable,
                denied: Producer<Boolean>?) {
            // In the rationale dialog, OK requests the permissions, while Cancel or dismissing it
            // cancels, so the callback always gets an answer.
            request(context,
                    permissions,
                    {
                        success.run()
                    }, {
                // The snack bar is skipped when denied returns true or when there is no
                // deniedMessage.
                if (!(denied?.run() == true)) {
                    deniedMessage?.let {
                        // Its settings action opens the app details, where the user can still
                        // grant the permission by hand.
                        Snackbar.make(view,
                                it,
                                Snackbar.LENGTH_LONG)
                                .setAction(R.string.settings) { button ->
                                    openAppSettings(context, button)
                                }
                                .show()
                    }
                }
            }, { callback ->
                AlertDialog.Builder(context)
                        .setTitle(rationaleTitle)
                        .setMessage(Html.fromHtml(rationaleMessage))
                        .setPositiveButton(R.string.ok) { _, _ -> callback(true) }
                        .setNegativeButton(R.string.cancel) { _, _ -> callback(false) }
                        .setOnCancelListener { callback(false) }
                        .create().show()
            })
        }

        /**
         * Opens the details of this app in the system settings.
         *
         * @param button the button that triggered the event
         */
        private fun openAppSettings(context: Context, button: View) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"))
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // Needed because context need not be an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        /**
         * false means the id is unknown, because its request has already finished or been
         * cancelled.
         */
        fun attach(uuid: UUID, activity: PermissionHelperActivity): Boolean {
            instances[uuid]?.let {
                it.requestPermissions(activity)
                return true
            } ?: return false
        }

        fun onPermissionsResult(uuid: UUID, permissions: Array<out String>, grantResults: IntArray) {
            instances[uuid]?.handleResult(permissions, grantResults)
        }

        /**
         * Drops the request without calling any callback or finishing the helper activity.
         */
        fun cancel(uuid: UUID) {
            instances.remove(uuid)
        }
    }
}
