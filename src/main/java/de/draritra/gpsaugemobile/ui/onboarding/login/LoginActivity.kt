/*
 * Hosts the login screen. It records itself as the app's current activity class before
 * super.onCreate, inflates its view-bound layout as content, then applies the tablet landscape
 * orientation helper.
 */
package de.draritra.gpsaugemobile.ui.onboarding.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.config.MobileApp
import app.util.setTabletLandscapeOrientation
import app.viewbinding.LoginActivityBinding

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: LoginActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as MobileApp).activityClass = LoginActivity::class.java
        super.onCreate(savedInstanceState)
        binding = LoginActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTabletLandscapeOrientation()
    }
}
