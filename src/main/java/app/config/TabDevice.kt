/*
 * Decides once whether this is the tab build flavor on the tab model, then returns the cached
 * result.
 */
package app.config

import android.os.Build

import de.draritra.gpsaugemobile.BuildConfig

object TabDevice {

    private var cachedTabDevice : Boolean? = null
    fun isTabDevice() : Boolean {
        val cached = cachedTabDevice
        if (cached != null) {
            return cached
        }

        // Both must match; any other flavor on the tab model gives false.
        val isTabDevice = BuildConfig.FLAVOR == "gpsaugetab" && Build.MODEL == "GPSauge TAB"

        cachedTabDevice = isTabDevice

        return isTabDevice
    }
}
