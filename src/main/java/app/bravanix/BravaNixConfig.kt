package app.bravanix

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these values
 * for missing keys. The JSON key "enabled" sets useBravaNix.
 */
data class BravaNixConfig(

	@SerializedName("startSpeed")
	val startSpeed: BravaNixStartVelocity = BravaNixStartVelocity(),

	@SerializedName("startTime")
	val startTime: BravaNixStartTimeConfig = BravaNixStartTimeConfig(),

	@SerializedName("drivingSpeed")
	val drivingSpeed: BravaNixDrivingSpeedConfig = BravaNixDrivingSpeedConfig(),

	@SerializedName("stopDetectionPeriod")
	var stopDetectionPeriod: Int = 90,

	@SerializedName("movementTimerIncrement")
	var movementTimerIncrement: Int = 1,

	@SerializedName("enabled")
	var useBravaNix: Boolean = true
)
