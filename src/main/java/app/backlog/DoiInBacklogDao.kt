/*
 * Room interface for doi_in_backlog that reads all rows, inserts and deletes entities; an insert
 * whose primary key already exists replaces the stored row rather than failing.
 */
package app.backlog

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.persistence.DoiInBacklogEntity

@Dao
interface DoiInBacklogDao {
    @Query("SELECT * FROM doi_in_backlog")
    fun getAll(): List<DoiInBacklogEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg messages: DoiInBacklogEntity)

    @Delete
    fun delete(vararg messages: DoiInBacklogEntity)
}
