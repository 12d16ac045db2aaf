/*
 * Holds imei and ccid string arrays under the JSON names imei and ccid. Equality, hashing and text
 * are overridden because a data class would otherwise compare these arrays by reference and print
 * array hashes.
 */
package app.sim

import com.google.gson.annotations.SerializedName

data class PhoneInfoModel(
    @SerializedName("imei")
    val imei: Array<String>,
    @SerializedName("ccid")
    val ccid: Array<String>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PhoneInfoModel

        if (!imei.contentEquals(other.imei)) return false
        return ccid.contentEquals(other.ccid)
    }

    override fun hashCode(): Int {
        return imei.contentHashCode() * 31 + ccid.contentHashCode()
    }

    override fun toString(): String {
        return "GpsAugeTabPhoneInfoModel(imei=" + imei.contentToString() + ", ccid=" + ccid.contentToString() + ")"
    }
}
