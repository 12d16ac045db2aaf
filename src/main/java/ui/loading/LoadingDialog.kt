/*
 * Wraps one non-cancelable AlertDialog with a status text. The dialog is built once in init and
 * shown or hidden by updateState as the load state changes.
 */
package ui.loading

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.StringRes
import app.permission.LoadState
import de.draritra.gpsaugemobile.R

class LoadingDialog(private val context: Context) {

    private var dialog: AlertDialog? = null
    private var statusTextView: TextView? = null

    init {
        // Inflated without a parent. The transparent window background leaves only the layout's
        // own look, and setCancelable(false) stops back presses and outside taps from closing the
        // dialog.
        val view = LayoutInflater.from(context).inflate(R.layout.loading_alert, null)
        statusTextView = view.findViewById(R.id.loadingStatusTextView)

        dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .create()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun updateState(state: LoadState, message: String? = null, @StringRes messageId: Int? = null) {
        when(state) {
            LoadState.LOADING -> {
                // Text comes from message first, then messageId, then the default loading string.
                statusTextView?.text = message ?: context.getString(messageId ?: R.string.loading_state_loading)
                // A repeated LOADING call while the dialog is showing only updates the text.
                if(dialog?.isShowing == false) dialog?.show()
            }
            else -> {
                // Any state other than LOADING hides the dialog.
                if(dialog?.isShowing == true) dialog?.dismiss()
            }
        }
    }

    /**
     * Dismisses a dialog that is still showing when this object is finalized; exceptions are only
     * printed.
     */
    protected fun finalize() {
        try {
            if(dialog?.isShowing == true) dialog?.dismiss()
        } catch (exception: Exception) { exception.printStackTrace() }
    }
}
