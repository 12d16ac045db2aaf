/*
 * Room interface for location_backlog holding GpsLocationModel rows: counts them, reads the oldest
 * by timestamp, deletes given rows and clears the table, but declares no insert.
 */
package app.backlog

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import app.model2.GpsLocationModel

/**
 * Interface with SQL queries for the [GpsLocationModel] table
 */
@Dao
interface LocationBacklogDao {
    @Query("SELECT COUNT(1) FROM location_backlog")
    fun count(): Int

    @Query("SELECT * from location_backlog ORDER BY timestamp ASC LIMIT :amount")
    fun getOldest(amount: Int): List<GpsLocationModel>

    @Delete
    fun delete(vararg locations: GpsLocationModel)

    @Query("DELETE FROM location_backlog")
    fun clear()
}
