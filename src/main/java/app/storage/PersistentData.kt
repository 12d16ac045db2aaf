/*
 * Holds the persisted mileage, config version, app version, info bits, last sent coordinate and
 * unconfirmed message ids, plus two transient dirty flags that Gson skips. Setting the app or
 * config version raises changes, and setting any other field raises externalChanges. Only
 * setChanges and setExternalChanges can lower a flag, so whoever saves or syncs must reset the
 * flags after acting on them.
 */
package app.storage

import app.model2.CoordinateModel
import com.google.gson.annotations.SerializedName

/**
 * All dynamic/state data that is persisted to disk.
 */
data class PersistentData constructor(
    @SerializedName("mileage")
    private var mMileage: Double,
    @SerializedName("config_version")
    private var mConfigVersion: Int,
    @SerializedName("last_sent_coordinate")
    private var mLastSentCoordinate: CoordinateModel? = null,
    @SerializedName("unconfirmed_doi_messages")
    private var mDoiMessagesToConfirm: Array<Long>? = null,
    @SerializedName("app_version")
    private var mAppVersion: String? = null,
    @SerializedName("info_bits")
    private var mInfoBits: Int? = null,

    /**
     * Set when the app version or the config version changes.
     *
     * not written to file
     */
    @Transient
    private var changes: Boolean = false,

    /**
     * Set when the mileage, the last sent coordinate, the info bits or the
     * unconfirmed messages change.
     *
     * not written to file
     */
    @Transient
    private var externalChanges: Boolean = false
) {

    fun getChanges() = changes
    fun setChanges(value: Boolean) {
        changes = value
    }

    fun getExternalChanges() = externalChanges
    fun setExternalChanges(value: Boolean) {
        externalChanges = value
    }

    // getters

    fun getAppVersion() = mAppVersion
    fun getConfigVersion() = mConfigVersion
    /**
     * A missing or null info_bits value reads as 0.
     */
    fun getInfoBits() = mInfoBits ?: 0
    fun getLastSentCoordinate() = mLastSentCoordinate

    fun getDoiMessagesToConfirm() = mDoiMessagesToConfirm

    fun getMileage() = mMileage

    // setters

    fun setAppVersion(value: String?) {
        changes = true
        mAppVersion = value
    }

    fun setConfigVersion(value: Int) {
        changes = true
        mConfigVersion = value
    }

    fun setDoiMessagesToConfirm(value: Array<Long>?) {
        // Kotlin == on arrays compares references, so this returns early without marking a change
        // only for the same array or for both null.
        if (value == mDoiMessagesToConfirm) {
            return
        }

        // Distinct arrays holding the same ids in the same order also count as unchanged. For
        // example, a new [1, 2] replacing [1, 2] leaves externalChanges untouched, while [2, 1] or
        // null replacing it sets the flag.
        if (mDoiMessagesToConfirm != null && value != null)
            if (mDoiMessagesToConfirm.contentEquals(value)) {
                return
            }

        externalChanges = true
        mDoiMessagesToConfirm = value
    }

    /**
     * Unlike the message setter, this setter and the two after it mark externalChanges even when
     * the value is unchanged.
     */
    fun setInfoBits(value: Int) {
        mInfoBits = value
        externalChanges = true
    }

    fun setLastSentCoordinate(value: CoordinateModel?) {
        externalChanges = true
        mLastSentCoordinate = value
    }

    fun setMileage(value: Double) {
        externalChanges = true
        mMileage = value
    }
}
