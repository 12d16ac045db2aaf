package app.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The internal_log table as Migration2To3 creates it. Nothing writes it.
 */
@Entity(tableName = "internal_log")
class InternalLogEntity(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    @ColumnInfo(name = "time")
    val time: String,
    @ColumnInfo(name = "message")
    val message: String,
)
