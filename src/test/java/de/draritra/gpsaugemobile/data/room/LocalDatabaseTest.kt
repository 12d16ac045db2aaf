package de.draritra.gpsaugemobile.data.room

import android.database.sqlite.SQLiteDatabase
import app.config.MobileApp
import app.model2.ConnectionState
import app.model2.DiagnosticModel
import app.model2.GatewayPacketModel
import app.persistence.DiagnosticBacklogEntity
import app.persistence.DoiInBacklogEntity
import app.persistence.DoiOutBacklogEntity
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The backlog queues of the database MobileApp opens at start ("local-database", version 6).
 */
@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val db = app.database
    private val io = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        io.shutdown()
        db.close()
    }

    /** Room refuses the main thread, which is the test's thread here. */
    private fun <T> off(block: () -> T): T = io.submit(Callable { block() }).get()

    /** location_backlog has no insert in its DAO; rows reach it as an older version left them. */
    private fun insertLocation(sql: SQLiteDatabase?, deviceId: Int, timestamp: Long, info: Int) {
        val args = arrayOf<Any>(deviceId, 52.5, 13.4, 5.0, 90.0, 34.0, 7, timestamp, info, 1000.0)
        val insert = "INSERT INTO `location_backlog` (`device-id`,`latitude`,`longitude`,`speed`,`orientation`," +
            "`height`,`satellites`,`timestamp`,`info`,`mileage`) VALUES (?,?,?,?,?,?,?,?,?,?)"
        if (sql != null) sql.execSQL(insert, args) else db.openHelper.writableDatabase.execSQL(insert, args)
    }

    @Test
    fun locationQueueCountsReadsOldestAndDeletes() = off {
        insertLocation(null, 7, 3_000L, 1)
        insertLocation(null, 7, 1_000L, 200)
        insertLocation(null, 7, 2_000L, 3)
        val dao = db.sessionDao
        assertEquals(3, dao.count())
        val oldest = dao.getOldest(2)
        assertEquals(listOf(1_000L, 2_000L), oldest.map { it.timestamp })
        // The unsigned info byte keeps its value
        assertEquals(200, oldest[0].info)
        dao.delete(oldest[0])
        assertEquals(listOf(2_000L, 3_000L), dao.getOldest(5).map { it.timestamp })
        dao.clear()
        assertEquals(0, dao.count())
    }

    @Test
    fun gatewayQueueStoresCountsReadsNewestAndDeletes() = off {
        val dao = db.positionDao
        dao.insert(GatewayPacketModel(0L, 1_000L, 9_000L, byteArrayOf(1, 2)), GatewayPacketModel(0L, 3_000L, 9_000L, byteArrayOf(3)))
        dao.insert(GatewayPacketModel(0L, 2_000L, 9_000L, byteArrayOf(-1)))
        assertEquals(3, dao.count())
        val newest = dao.getNewest(2)
        assertEquals(listOf(3_000L, 2_000L), newest.map { it.getTimestamp() })
        assertArrayEquals(byteArrayOf(3), newest[0].getData())
        assertTrue(newest.all { it.getMessageId() > 0 })
        dao.delete(*newest.toTypedArray())
        assertEquals(listOf(1_000L), dao.getNewest(10).map { it.getTimestamp() })
        dao.clear()
        assertEquals(0, dao.count())
    }

    @Test
    fun doiOutQueueStoresCountsReadsNextBatchUpdatesAndDeletes() = off {
        val dao = db.pushDao
        dao.insert(DoiOutBacklogEntity(0L, "a", "new", 2_000L, 0), DoiOutBacklogEntity(0L, "b", "retried", 1_000L, 3))
        dao.insert(DoiOutBacklogEntity(0L, "c", "old", 1_500L, 0))
        assertEquals(3, dao.count())
        // Fewest tries first, then oldest
        val batch = dao.getNextBatch(2)
        assertEquals(listOf("old", "new"), batch.map { it.data })
        val old = batch[0]
        old.counter += 1
        dao.update(old)
        assertEquals(1, dao.getAll().single { it.id == old.id }.counter)
        assertEquals("new", dao.getNextBatch(1).single().data)
        dao.delete(old)
        assertEquals(setOf("a", "b"), dao.getAll().map { it.service }.toSet())
        dao.clear()
        assertEquals(0, dao.count())
    }

    @Test
    fun doiInQueueStoresReplacesReadsAndDeletes() = off {
        val dao = db.settingsDao
        dao.insert(DoiInBacklogEntity(11L, 4, "{\"a\":1}", 1_000L), DoiInBacklogEntity(12L, 4, "{}", 2_000L))
        // The server's message id is the key: the same message again replaces the row
        dao.insert(DoiInBacklogEntity(11L, 5, "{\"a\":2}", 3_000L))
        val all = dao.getAll().sortedBy { it.messageId }
        assertEquals(listOf(11L, 12L), all.map { it.messageId })
        assertEquals(DoiInBacklogEntity(11L, 5, "{\"a\":2}", 3_000L), all[0])
        dao.delete(all[0])
        assertEquals(listOf(12L), dao.getAll().map { it.messageId })
    }

    @Test
    fun diagnosticQueueStoresCountsReadsOldestAndDeletes() = off {
        val dao = db.trackDao
        dao.insert(DiagnosticBacklogEntity.fromModel(DiagnosticModel("Bearer a", 1_000L, mapOf("battery" to "low"))))
        dao.insert(DiagnosticBacklogEntity.fromModel(DiagnosticModel("Bearer b", 500L, mapOf("gps" to "off"))))
        assertEquals(2, dao.count())
        // Oldest by insertion (id), not by time
        val first = dao.getOldest(1).single()
        assertEquals(DiagnosticModel("Bearer a", 1_000L, mapOf("battery" to "low")), first.toDiagnosticModel())
        dao.delete(first)
        assertEquals(listOf("Bearer b"), dao.getOldest(10).map { it.jwt })
        dao.clear()
        assertEquals(0, dao.count())
    }

    @Test
    fun backlogStoreKeepsPacketsAndMarksNoInternet() = off {
        val locator = app.serviceLocator
        locator.isDataAllowed = true
        locator.connectionStatus = ConnectionState.CONNECTED
        locator.backlogStore.storePackets(GatewayPacketModel(0L, 5_000L, 9_000L, byteArrayOf(9)))
        assertEquals(ConnectionState.CONNECTED_NO_INTERNET, locator.connectionStatus)
        assertArrayEquals(byteArrayOf(9), db.positionDao.getNewest(1).single().getData())
    }

    @Test
    fun flushMovesQueuedLocationsIntoThePacketBacklog() = off {
        insertLocation(null, 7, 1_000L, 0)
        insertLocation(null, 7, 2_000L, 0)
        // Fixes without a device id are dropped on the way
        insertLocation(null, 0, 3_000L, 0)
        app.serviceLocator.connectionStatus = ConnectionState.DISCONNECTED
        app.serviceLocator.backlogManager.flush()
        assertEquals(0, db.sessionDao.count())
        assertEquals(listOf(2_000L, 1_000L), db.positionDao.getNewest(10).map { it.getTimestamp() })
    }

    @Test
    fun versionOneDatabaseWithRowsUpgradesToSixAndKeepsThem() = off {
        // Version 1: location_backlog as the entity gives it, written by Room with its master table
        db.close()
        val file = app.getDatabasePath("local-database")
        SQLiteDatabase.deleteDatabase(file)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE IF NOT EXISTS `location_backlog` (`device-id` INTEGER NOT NULL, `latitude` REAL NOT NULL, " +
                "`longitude` REAL NOT NULL, `speed` REAL NOT NULL, `orientation` REAL NOT NULL, `height` REAL NOT NULL, " +
                "`satellites` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `info` INTEGER NOT NULL, `mileage` REAL NOT NULL, " +
                "PRIMARY KEY(`timestamp`))")
            v1.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            v1.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)", arrayOf<Any>(42, "version-1"))
            insertLocation(v1, 7, 1_000L, 255)
            insertLocation(v1, 8, 2_000L, 1)
            v1.version = 1
        }

        // Opening runs Migration1To2 ... Migration5To6 and checks the result against the entities
        val kept = db.sessionDao.getOldest(10)
        assertEquals(6, db.openHelper.readableDatabase.version)
        assertEquals(listOf(7 to 1_000L, 8 to 2_000L), kept.map { it.deviceId to it.timestamp })
        assertEquals(255, kept[0].info)
        // The tables the migrations added take rows
        db.pushDao.insert(DoiOutBacklogEntity(0L, "s", "d", 1L, 0))
        db.positionDao.insert(GatewayPacketModel(0L, 1L, 2L, byteArrayOf(1)))
        db.trackDao.insert(DiagnosticBacklogEntity(0L, "j", 1L, "{}"))
        db.settingsDao.insert(DoiInBacklogEntity(1L, 1, "{}", 1L))
        assertEquals(listOf(1, 1, 1, 1), listOf(db.pushDao.count(), db.positionDao.count(), db.trackDao.count(), db.settingsDao.getAll().size))
    }
}
