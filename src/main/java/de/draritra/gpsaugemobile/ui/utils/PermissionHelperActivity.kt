/*
 * Acts as a window that lets touches pass through and carries out a runtime permission request for
 * PermissionRequest, identified by the UUID in the "uuid" extra. onCreate attaches this activity
 * to that request and finishes if the extra is absent or attach returns false. Results with the
 * fixed request code are forwarded under the same UUID, and onDestroy cancels it.
 */
package de.draritra.gpsaugemobile.ui.utils

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import app.permission.PermissionRequest
import de.draritra.gpsaugemobile.R
import java.util.UUID

class PermissionHelperActivity : Activity() {

    /**
     * Stays null when the extra is missing, in which case results and destruction never reach
     * PermissionRequest.
     */
    private var requestId: UUID? = null

    fun requestMissingPermissions(permissions: List<String>) {
        requestPermissions(permissions.toTypedArray(), REQUEST_CODE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission_helper)
        // FLAG_NOT_TOUCHABLE lets touches pass through to whatever lies beneath this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        val id = intent.getStringExtra("uuid")
        if (id == null) {
            finish()
            return
        }
        val uuid = UUID.fromString(id)
        requestId = uuid

        // requestId is set before attach, so even when attach fails and the activity finishes,
        // onDestroy still cancels the request.
        if (!PermissionRequest.attach(uuid, this)) {
            finish()
        }
    }

    override fun onDestroy() {
        // Cancels on every destruction, including after results were already delivered.
        requestId?.also { PermissionRequest.cancel(it) }

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Only REQUEST_CODE results, the code used by requestMissingPermissions, are
            // forwarded.
            REQUEST_CODE -> {
                requestId?.also { PermissionRequest.onPermissionsResult(it, permissions, grantResults) }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        private const val REQUEST_CODE = 1337
    }
}
