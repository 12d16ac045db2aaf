/*
 * Shows the current settings head as pretty-printed JSON in a single text view once the views are
 * bound.
 */
package app.debuglog

import android.annotation.SuppressLint
import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.GsonBuilder
import de.draritra.gpsaugemobile.R
import app.config.MobileApp
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById

@SuppressLint("Registered")
@EActivity(R.layout.activity_debug_config)
open class DebugConfigActivity : AppCompatActivity() {

    @App
    protected lateinit var app: MobileApp

    @ViewById(R.id.configTextView)
    protected lateinit var configTextView: TextView

    @AfterViews
    fun showConfig() {

        // Horizontal scrolling plus ScrollingMovementMethod keep long JSON lines unwrapped and let
        // the text scroll in both directions.
        configTextView.setHorizontallyScrolling(true)
        configTextView.movementMethod = ScrollingMovementMethod()

        val gson = GsonBuilder().setPrettyPrinting().create()
        // Gson serializes the object's fields, so the output follows the field structure of the
        // settings head.
        configTextView.text = gson.toJson(app.serviceLocator.settings.head())
    }

}
