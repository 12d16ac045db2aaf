/*
 * Records one sighting of a tag as two timestamps, a signal strength and a coordinate; BleTag
 * keeps these in its history list and lastSeenPosition.
 */
package app.tracking

class BleLocationHistoryEntry(
    val systemClockTimestamp: Long,
    val timestamp: Long,
    val rssi: Int,
    val latitude: Double,
    val longitude: Double
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleLocationHistoryEntry) return false

        // All five fields take part in equality, so two sightings at the same spot differ if
        // either timestamp or rssi differs.
        if (systemClockTimestamp != other.systemClockTimestamp) return false
        if (timestamp != other.timestamp) return false
        if (rssi != other.rssi) return false
        // Coordinates use compareTo so NaN matches NaN, in step with their hashCode.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = systemClockTimestamp.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + rssi
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun toString(): String {
        return "BleLocationHistoryEntry(systemClockTimestamp=$systemClockTimestamp, timestamp=$timestamp, rssi=$rssi, latitude=$latitude, longitude=$longitude)"
    }

}
