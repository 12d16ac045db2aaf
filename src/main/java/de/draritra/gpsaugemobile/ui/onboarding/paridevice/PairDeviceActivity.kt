/*
 * Hosts the device-pairing screen around a BleViewModel, configuring it from the launching intent
 * before super.onCreate runs.
 */
package de.draritra.gpsaugemobile.ui.onboarding.paridevice

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.ble2.BleViewModel
import app.config.MobileApp
import app.core.LazyViewModelFactory
import app.model2.DeviceType
import app.util.setTabletLandscapeOrientation
import app.viewbinding.PairDeviceActivityBinding

class PairDeviceActivity : AppCompatActivity() {

    private lateinit var binding: PairDeviceActivityBinding

    /**
     * Built on first access through LazyViewModelFactory, so the intent setup in onCreate is what
     * creates it.
     */
    val viewModel: BleViewModel by lazy {
        ViewModelProviders.of(this, LazyViewModelFactory {
            BleViewModel(application)
        }).get(BleViewModel::class.java)
    }

    companion object {
    }

    /**
     * When connectionState is true, the view model is released before normal back handling;
     * otherwise the activity just finishes.
     */
    override fun onBackPressed() {
        if (viewModel.connectionState.value == true) {
            viewModel.release()
            super.onBackPressed()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as MobileApp).activityClass = PairDeviceActivity::class.java

        // The int extra indexes DeviceType.values() and defaults to the first entry; an index out
        // of range throws.
        viewModel.deviceType = DeviceType.values()[intent.getIntExtra("device_type", 0)]
        viewModel.pendingStart = intent.getBooleanExtra("feature_ble_tags", false)

        super.onCreate(savedInstanceState)

        binding = PairDeviceActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setTabletLandscapeOrientation()
    }
}
