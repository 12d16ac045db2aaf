/*
 * Registers InternalLogEntity as a Room entity mapped to the internal_log table.
 */
package app.persistence

import androidx.room.Entity

@Entity(tableName = "internal_log")
class InternalLogEntity
