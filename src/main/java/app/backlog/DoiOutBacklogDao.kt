/*
 * Room interface for the doi_out_backlog queue: counts rows, reads either a sorted batch or every
 * row, and inserts, updates, deletes or clears entities.
 */
package app.backlog

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.persistence.DoiOutBacklogEntity

/**
 * Interface with SQL queries for the [DoiOutBacklogEntity] table
 */
@Dao
interface DoiOutBacklogDao {
    @Query("SELECT COUNT(1) FROM doi_out_backlog")
    fun count(): Int

    /**
     * Sorts by lowest counter, then earliest timestamp, then lowest id; ASC applies only to id,
     * but SQL sorts the other two keys ascending by default.
     */
    @Query("SELECT * FROM doi_out_backlog ORDER BY counter, timestamp, id ASC LIMIT :amount")
    fun getNextBatch(amount: Int): List<DoiOutBacklogEntity>

    @Query("SELECT * FROM doi_out_backlog")
    fun getAll(): List<DoiOutBacklogEntity>

    @Insert
    fun insert(vararg messages: DoiOutBacklogEntity)

    @Update
    fun update(vararg messages: DoiOutBacklogEntity)

    @Delete
    fun delete(vararg messages: DoiOutBacklogEntity)

    @Query("DELETE FROM doi_out_backlog")
    fun clear()
}
