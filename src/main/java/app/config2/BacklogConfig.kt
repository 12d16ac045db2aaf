/*
 * Backlog sending settings read by Gson from JSON; absent keys keep the constructor defaults.
 */
package app.config2

import com.google.gson.annotations.SerializedName

data class BacklogConfig(
        @SerializedName("sendInterval") var sendInterval: Int = 60,
        @SerializedName("sendAmount") var sendAmount: Int = 60,
        @SerializedName("doiSendAmount") var doiSendAmount: Int = 10
)
