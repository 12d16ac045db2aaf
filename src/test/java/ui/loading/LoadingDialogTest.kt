/*
 * Checks LoadingDialog inside a set-up WelcomeActivity under Robolectric. LOADING shows the dialog
 * with the default loading text, later LOADING calls only change that text, and COMPLETE dismisses
 * the dialog.
 */
package ui.loading

import android.widget.TextView
import app.permission.LoadState
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.ui.onboarding.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoadingDialogTest {

    @Test
    fun showsWhileLoadingAndHidesOtherwise() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val loading = LoadingDialog(activity)
        loading.updateState(LoadState.LOADING)
        // getLatestDialog returns the last dialog shown, which is the one updateState just opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // This TextView is read again after every update, so the test also requires the dialog to
        // update its text in place rather than build a new view.
        val status = dialog.findViewById<TextView>(R.id.loadingStatusTextView)
        assertEquals(activity.getString(R.string.loading_state_loading), status.text.toString())

        // a message wins over a message id, and the dialog stays up while loading
        loading.updateState(LoadState.LOADING, "Gerät wird gesucht", R.string.ok)
        assertEquals("Gerät wird gesucht", status.text.toString())
        // With only a message id, its string replaces the earlier message text.
        loading.updateState(LoadState.LOADING, messageId = R.string.ok)
        assertEquals(activity.getString(R.string.ok), status.text.toString())
        assertTrue(dialog.isShowing)

        loading.updateState(LoadState.COMPLETE)
        assertFalse(dialog.isShowing)
    }
}
