/*
 * Room interface for gateway_backlog, which stores GatewayPacketModel rows directly: counts,
 * reads, inserts, deletes and clears them.
 */
package app.backlog

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import app.model2.GatewayPacketModel

@Dao
interface GatewayBacklogDao {
    @Query("SELECT COUNT(1) FROM gateway_backlog")
    fun count(): Int

    /**
     * Unlike the other backlogs this reads newest first, so LIMIT returns the most recent packets.
     */
    @Query("SELECT * from gateway_backlog ORDER BY timestamp DESC LIMIT :amount")
    fun getNewest(amount: Int): List<GatewayPacketModel>

    @Insert
    fun insert(vararg locations: GatewayPacketModel)

    @Delete
    fun delete(vararg locations: GatewayPacketModel)

    @Query("DELETE FROM gateway_backlog")
    fun clear()
}
