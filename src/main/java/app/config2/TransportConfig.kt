/*
 * Transport settings from JSON; the "mode" key fills transportMode, defaulting to HTTP.
 */
package app.config2

import app.model2.TransportMode
import com.google.gson.annotations.SerializedName

data class TransportConfig(
    @SerializedName("sendInterval") var sendInterval: Int = 3,
    @SerializedName("mode") var transportMode: TransportMode = TransportMode.HTTP
)
