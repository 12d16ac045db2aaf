/*
 * Defines one row of the Room table gateway_backlog: a generated id, a timestamp, a validity limit
 * and a byte payload stored as a blob. Room reads the private fields through the matching getters.
 */
package app.model2

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With autoGenerate, Room treats an id of 0 as unset on insert and assigns a new one.
 */
@Entity(tableName = "gateway_backlog")
class GatewayPacketModel(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    private val messageId: Long,
    @ColumnInfo(name = "timestamp")
    private val timestamp: Long,
    @ColumnInfo(name = "valid_until")
    private val validUntil: Long,
    @ColumnInfo(name = "data")
    private val data: ByteArray
) {

    fun getData(): ByteArray {
        return data
    }

    fun getMessageId(): Long {
        return messageId
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getValidUntil(): Long {
        return validUntil
    }

    // The generated id is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GatewayPacketModel

        // A packet built with id 0 before insert therefore equals the same packet read back with
        // its generated id.
        if (timestamp != other.timestamp) return false
        if (validUntil != other.validUntil) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + validUntil.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "GatewayPacketModel(messageId=$messageId, timestamp=$timestamp, validUntil=$validUntil, data=${data.contentToString()})"
    }

}
