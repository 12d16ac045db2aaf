/*
 * Root settings object that Gson builds from JSON, nesting the motion, backlog, transport,
 * radius-filter, BravaNix and BLE sections. Nested sections missing from the JSON are built from
 * their own constructors, so each keeps its defaults.
 */
package app.config2

import app.config3.RadiusFilterConfig
import app.model2.LogMode
import app.bravanix.BravaNixConfig
import com.google.gson.annotations.SerializedName

data class PersistentConfig(
        @SerializedName("minimalAccuracy") var minimalAccuracy: Double = 45.0,
        @SerializedName("vehicleType") var vehicleType: String = "car",
        @SerializedName("bravaNix") val bravaNix: BravaNixConfig = BravaNixConfig(),
        @SerializedName("motionDetectionConfig") val motionDetectionConfig: MotionDetectionConfig = MotionDetectionConfig(),
        @SerializedName("backlogConfig") val backlogConfig: BacklogConfig = BacklogConfig(),
        @SerializedName("checkInternetInterval") var checkInternetInterval: Int = 30,
        @SerializedName("sendDiagnostics") var sendDiagnostics: Boolean = false,
        @SerializedName("diagnosticsLevel") var diagnosticsLevel: LogMode = LogMode.NORMAL,
        @SerializedName("radiusFilter") val radiusFilter: RadiusFilterConfig = RadiusFilterConfig(),
        @SerializedName("transport") val transportConfig: TransportConfig = TransportConfig(),
        @SerializedName("pollDoiInterval") var pollDoiInterval: Int = 60,
        @SerializedName("ble") var ble: BleConfig = BleConfig()
)
