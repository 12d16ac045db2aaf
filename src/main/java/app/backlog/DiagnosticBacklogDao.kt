/*
 * Room data-access interface for the diagnostic_backlog table: it counts queued rows, reads a
 * limited number of the lowest-id rows first, inserts and deletes given entities, and empties the
 * whole table.
 */
package app.backlog

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import app.persistence.DiagnosticBacklogEntity

/**
 * Interface with SQL queries for the [DiagnosticBacklogEntity] table
 */
@Dao
interface DiagnosticBacklogDao {
    @Query("SELECT COUNT(1) FROM diagnostic_backlog")
    fun count(): Int

    @Query("SELECT * from diagnostic_backlog ORDER BY id ASC LIMIT :amount")
    fun getOldest(amount: Int): List<DiagnosticBacklogEntity>

    @Insert
    fun insert(vararg diagnostic: DiagnosticBacklogEntity)

    @Delete
    fun delete(vararg locations: DiagnosticBacklogEntity)

    @Query("DELETE FROM diagnostic_backlog")
    fun clear()
}
