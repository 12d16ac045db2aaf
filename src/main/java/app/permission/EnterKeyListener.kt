package app.permission

import android.view.KeyEvent
import android.view.View

/**
 * A simple listener that listens for the ENTER key.
 */
interface EnterKeyListener : View.OnKeyListener {

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Acting only on ACTION_UP calls onEnter once per press; the ENTER down event stays
        // unconsumed.
        return if (keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_UP) {
            onEnter()
            true
        } else {
            false
        }
    }

    /**
     * Called when the ENTER key is released.
     */
    fun onEnter()
}
