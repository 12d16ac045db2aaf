/*
 * Declares the calls through which location fixes drive trip start and stop detection, plus a stop
 * callback.
 */
package trip.detection

import android.location.Location

interface TripController {
    fun reset()
    fun resetStillCounter()
    fun onLocation(location: Location)
    fun setOnStopListener(callback: Runnable?)
}
