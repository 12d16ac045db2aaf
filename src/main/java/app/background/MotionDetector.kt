/*
 * Keeps a rolling window of acceleration magnitudes fed by onSensorChanged. start clears it and
 * registers for whichever of the two sensors the phone has, and stop unregisters both. Threshold
 * and window size are read from the settings on every reading, so config changes apply at once.
 */
package app.background

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.storage.PersistentQueue
import kotlin.math.sqrt

/**
 * Detects motion from the step detector, or from the average linear acceleration of the last
 * historySize readings reaching movementThreshold (motion detection config). On motion it stops
 * itself and calls onMotion once. With continuous set it calls onMotion on every acceleration
 * reading and keeps running (used to show averageMagnitude).
 */
class MotionDetector(
    private val settings: PersistentQueue,
    private val sensorManager: SensorManager,
    private val onMotion: () -> Unit,
    private val continuous: Boolean = false
) : SensorEventListener {

    private val magnitudes = ArrayDeque<Float>()
    private var running = false

    fun hasStepSensor() = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null

    fun averageMagnitude(): Float = if (magnitudes.isEmpty()) 0f else magnitudes.average().toFloat()

    fun start() {
        if (running) return
        running = true
        magnitudes.clear()
        // Missing sensors are skipped; with neither present no event ever arrives and onMotion is
        // never called.
        sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() {
        if (!running) return
        running = false
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!running) return
        if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
            val config = settings.head().getConfig().motionDetectionConfig
            val (x, y, z) = event.values
            // Length of the acceleration vector, e.g. (3, 4, 0) gives 5.
            magnitudes.addLast(sqrt(x * x + y * y + z * z))
            // A loop rather than a single removal, so a smaller historySize also shrinks a window
            // that was filled under the old size.
            while (magnitudes.size > config.historySize) magnitudes.removeFirst()
            if (continuous) {
                onMotion()
                return
            }
            // Example: historySize 3, threshold 1.0 and a window of 0.5, 1.0 and 1.8 average 1.1,
            // so motion is reported; with only two readings nothing happens.
            if (magnitudes.size < config.historySize || averageMagnitude() < config.movementThreshold) return
        } else if (continuous) {
            return
        }
        // Any step detector event reaches this point directly. Stopping before the callback lets
        // onMotion call start again.
        stop()
        onMotion()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
