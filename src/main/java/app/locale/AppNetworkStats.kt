/*
 * Holds one package's received and sent byte and packet counts under the JSON names Gson maps them
 * from.
 */
package app.locale

import com.google.gson.annotations.SerializedName

/**
 * Per-package traffic counters read by Gson. The byte and packet counts can be changed after
 * parsing, while packageName is private and appears only in toString.
 */
data class AppNetworkStats(
        @SerializedName("packageName") private val packageName: String,
        @SerializedName("rxBytes") var rxBytes: Long,
        @SerializedName("txBytes") var txBytes: Long,
        @SerializedName("rxPackets") var rxPackets: Long,
        @SerializedName("txPackets") var txPackets: Long
) {
    /**
     * Prints a fixed label instead of the class name, followed by all five fields in declaration
     * order.
     */
    override fun toString(): String =
            "GpsAugeTabNetworkStats(packageName=$packageName, rxBytes=$rxBytes, txBytes=$txBytes, rxPackets=$rxPackets, txPackets=$txPackets)"
}
