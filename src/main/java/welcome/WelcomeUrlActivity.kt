/*
 * Receives a link carrying a token query parameter, stores the token and relaunches the welcome
 * screen as the start of a new task. A fresh launch and a repeated delivery to the running
 * instance both go through handleToken. The activity finishes itself whether or not a token was
 * present.
 */
package welcome

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.ui.onboarding.welcome.WelcomeActivity
import org.androidannotations.annotations.EActivity

@SuppressLint("Registered")
@EActivity(R.layout.activity_welcome_url)
open class WelcomeUrlActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        handleToken()
    }

    override fun onNewIntent(intent: Intent?)
    {
        super.onNewIntent(intent)
        // handleToken reads getIntent(), so the new intent must replace the old one first.
        setIntent(intent)
        handleToken()
    }

    @SuppressLint("ApplySharedPref")
    fun handleToken()
    {
        (getIntent().data?.getQueryParameter("token"))?.let {
            // commit writes synchronously, so the token is already stored before the next screen
            // can read it.
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString("auth_token", it).commit()



            // The MAIN action, LAUNCHER category and NEW_TASK flag start the welcome screen the
            // way a launcher would.
            val intent = Intent(this, WelcomeActivity::class.java)
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

        }
        finish()
    }
}
