/*
 * Room row for doi_in_backlog, keyed by the message id the caller supplies, so two rows cannot
 * share a message id.
 */
package app.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "doi_in_backlog",
)
data class DoiInBacklogEntity(
    @ColumnInfo(name = "message_id")
    @PrimaryKey
    val messageId: Long,
    @ColumnInfo(name = "service_id")
    val serviceId: Int,
    @ColumnInfo(name = "data")
    val data: String,
    @ColumnInfo(name = "timestamp")
    val timestamp: Long,
)
