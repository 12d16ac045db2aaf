/*
 * Debug screen that shows live diagnostics. As a LocationTrackerListener it receives GPS status
 * and location updates. It reads the filter state of the trip controller when that controller is a
 * TripDetector, and it shows backlog counts and a motion magnitude from a MotionDetector.
 * setupMotionService builds the detector once the views are bound. onResume registers the activity
 * with the background store and starts the detector, and onPause undoes both, while each location
 * update also refreshes the backlog counts and the log size.
 */
package app.debuglog

import android.annotation.SuppressLint
import android.content.Intent
import android.hardware.SensorManager
import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.work.WorkManager
import app.background.GpsLocationListener
import app.background.MotionDetector
import app.config.MobileApp
import app.core.GeoUtil
import app.core.Logger
import app.model2.ConnectionState
import app.util.logDebug
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.data.work.SetPushServiceWorker
import de.draritra.gpsaugemobile.ui.main.debug.DebugConfigActivity_
import de.draritra.gpsaugemobile.ui.main.debug.DebugLogActivity_
import location.LocationTrackerListener
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.SystemService
import org.androidannotations.annotations.ViewById
import trip.detection.TripDetector
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.ExperimentalUnsignedTypes

@SuppressLint("Registered")
@EActivity(R.layout.activity_debug)
@ExperimentalUnsignedTypes
open class DebugActivity : AppCompatActivity(), LocationTrackerListener {

    @App
    protected lateinit var app: MobileApp

    @SystemService
    protected lateinit var sensorManager: SensorManager

    @ViewById(R.id.positionStatusTextView)
    protected lateinit var positionStatusTextView: TextView

    @ViewById(R.id.positionLocationTextView)
    protected lateinit var positionLocationTextView: TextView

    @ViewById(R.id.filterStatusTextView)
    protected lateinit var filterStatusTextView: TextView

    @ViewById(R.id.backlogStatusTextView)
    protected lateinit var backlogStatusTextView: TextView

    @ViewById(R.id.motionStatusTextView)
    protected lateinit var motionStatusTextView: TextView

    @ViewById(R.id.filterCardView)
    protected lateinit var filterCardView: CardView

    @ViewById(R.id.logSizeTextView)
    protected lateinit var logSizeTextView: TextView


    /**
     * Set in setupMotionService, and onResume and onPause both use it, so it must be built before
     * either of them runs.
     */
    lateinit var motionMicroService : MotionDetector

    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("HH:mm:ss")

    /**
     * Callback handed to the MotionDetector; it shows the average magnitude with two decimals, so
     * 1.234 becomes "1.23".
     */
    private fun updateMotionStatus(motionActivity: DebugActivity) {
        motionActivity.motionStatusTextView.text = String.format("%.2f", motionActivity.motionMicroService.averageMagnitude())

    }
    private fun updateStatistics() {
        // The four backlog counts are queried inside a background task, and successUi then writes
        // the text on the UI thread, so the view is only touched from there.
        task {
            arrayOf(
                app.database.locationBacklogDao.count(),
                app.database.gatewayBacklogDao.count(),
                app.database.diagnosticBacklogDao.count(),
                app.database.doiOutBacklogDao.count(),
            )
        } successUi {
            // The spread array fills the four %,d slots in order. Grouping commas are turned into
            // dots, so 12,345 shows as 12.345; the replace acts on the whole text, including the
            // connection label.
            backlogStatusTextView.text = String.format("%s\n%,d Positionen %,d Packete\n%,d Diagnostics\n%,d Doi Daten",
                when (app.serviceLocator.connectionStatus) {
                    ConnectionState.DISCONNECTED -> "GETRENNT"
                    ConnectionState.CONNECTED_NO_INTERNET -> "VERBUNDEN KEIN INTERNET"
                    else -> "VERBUNDEN"
                }, *it).replace(',', '.')
        }
    }

    @AfterViews
    fun setupMotionService() {
        // The lambda refreshes the motion text on each detector callback; the backlog counts are
        // loaded here once and then again on every location update.
        motionMicroService = MotionDetector(app.serviceLocator.settings, sensorManager, { updateMotionStatus(this) }, true)
        updateStatistics()
    }

    override fun onStatusChanged(status: GpsLocationListener.GpsStatus) {
        positionStatusTextView.text = status.name

    }
    override fun onLocationChanged(location: Location) {
        // Missing extras give 0 satellites, and a Bundle also returns 0 for an absent key.
        val satellites = location.extras?.getInt("satellites") ?: 0

        // Location speed is in m/s, so multiplying by 3.6 gives km/h, e.g. 10 m/s shows as 36.0
        // km/h.
        positionLocationTextView.text = String.format("%.6f, %.6f\n%.1f km/h %.1f m %d sat\n%.2f KM %s\n%s s interval",
            location.latitude,
            location.longitude,
            (location.speed * 3.6),
            location.accuracy,
            satellites,
            (this.app.serviceLocator.settings.head().getData().getMileage() / 1000),
            dateFormat.format(Date(location.time)),
            this.app.serviceLocator.settings.head().getConfig().transportConfig.sendInterval
        )

        // Without a TripDetector the motion mask is 0u, so the combined mask below is all zeros as
        // well.
        val motion = if (app.serviceLocator.tripController is TripDetector) { (app.serviceLocator.tripController as TripDetector).getSatMask(satellites) } else { logDebug("IS not gps handler");  0u}
        val budget = (app.serviceLocator.tripController as? TripDetector)?.getTimeBudget() ?: 0
        // A time budget of 0 counts as standing: the still counter is shown in place of the
        // budget, together with the start speed needed for the current satellite count.
        val standing = budget == 0
        val budgetDisplay = if (standing) (app.serviceLocator.tripController as? TripDetector)?.getStillCounter() ?: 0 else budget

        val mask = app.serviceLocator.settings.head().getConfig().bravaNix.startTime.getTimeForSatellites(satellites)

        // Bitwise AND of the detector's history mask and the mask the config gives for this
        // satellite count.
        val combined = motion and mask
        with (app.serviceLocator.tripController as? TripDetector) {
            val anchor = this?.getAnchorLocation()

            // Each mask is printed as 32 binary digits, left-padded with zeros, so 5u becomes 29
            // zeros followed by 101. The last value is the distance from the anchor location to
            // this fix, or 0 when there is no anchor or no TripDetector.
            filterStatusTextView.text = String.format("%d sec %s\n%s history\n%s mask\n%s &\n%.2f m",
                budgetDisplay,
                if (standing) "STEHE benötige ${app.serviceLocator.settings.head().getConfig().bravaNix.startSpeed.getSpeedForSatellites(satellites)} km/h"
                else "FAHRE",
                String.format("%32s", motion.toUInt().toString(2)).replace(' ', '0'),
                String.format("%32s", mask.toUInt().toString(2)).replace(' ', '0'),
                String.format("%32s", combined.toUInt().toString(2)).replace(' ', '0'),
                anchor?.let { GeoUtil.distance(it.latitude, it.longitude, location.latitude, location.longitude) } ?: 0F
            )
        }


        updateStatistics()
        // The filter card is dimmed to 30% opacity while useBravaNix is off.
        filterCardView.alpha = if (this.app.serviceLocator.settings.head().getConfig().bravaNix.useBravaNix) 1F else 0.3F

        // Only the non-null slots of the log buffer are counted.
        logSizeTextView.text = String.format("%d Einträge", Logger.buffer.filterNotNull().size)

    }

    fun onDebugStorageClick(view: View) {
        startActivity(Intent(this, DebugConfigActivity_::class.java))
    }

    fun onLogClick(view: View) {
        startActivity(Intent(this, DebugLogActivity_::class.java))
    }

    override fun onPause() {
        // Stops the detector and detaches both listeners, so no updates reach the activity while
        // it is paused.
        motionMicroService.stop()

        app.backgroundStore.removeListener(this)
        Logger.listener = null
        super.onPause()
    }

    /**
     * Has an effect only for a TripDetector: the budget restarts at stopDetectionPeriod, and the
     * still counter and anchor are cleared, so the filter starts over.
     */
    fun onResetFilterTimer(view: View) {
        val handler = app.serviceLocator.tripController
        if (handler is TripDetector) {
            handler.setTimeBudget(app.serviceLocator.settings.head().getConfig().bravaNix.stopDetectionPeriod)
            handler.setStillCounter(0)
            handler.setAnchorLocation(null)
        }
    }

    override fun onResume() {
        super.onResume()
        app.backgroundStore.addListener(this)
        // The detector is started only when a step sensor exists, while onPause stops it in every
        // case.
        if (motionMicroService.hasStepSensor()) {
            motionMicroService.start()
        }

        // Refreshes the log count on return, because location updates that would refresh it may
        // not arrive at once.
        logSizeTextView.text = String.format("%d Einträge", Logger.buffer.filterNotNull().size)
    }

    fun onSetPushService(view: View) {
        // Enqueues the worker only when an FCM token is known; otherwise the click does nothing.
        app.fcmToken?.also {
            WorkManager.getInstance(this).enqueue(SetPushServiceWorker.buildRequest(app, "FCM", it))
        }
    }
}
