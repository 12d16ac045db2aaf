/*
 * Motion-detection settings deserialized by Gson; missing keys keep their defaults.
 */
package app.config2

import com.google.gson.annotations.SerializedName

data class MotionDetectionConfig(
        @SerializedName("enabled") var useMotionSensorAfterSignificantStop: Boolean = true,
        @SerializedName("historySize") var historySize: Int = 10,
        @SerializedName("movementThreshold") var movementThreshold: Float = 0.5f,
        @SerializedName("significantStopTime") var significantStopTime: Int = 180,
)
