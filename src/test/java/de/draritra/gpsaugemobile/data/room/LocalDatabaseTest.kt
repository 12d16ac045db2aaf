/*
 * Checks that a version 1 file of the app's Room database upgrades to version 6 and keeps its
 * rows. The test closes the open database, writes a version 1 file by hand, and lets the next DAO
 * call reopen it, which runs the migrations and checks the schema. It then inserts a row into each
 * table that the later versions added. All database work runs through off() on one worker thread.
 */
package de.draritra.gpsaugemobile.data.room

import android.database.sqlite.SQLiteDatabase
import app.config.MobileApp
import app.model2.GatewayPacketModel
import app.persistence.DiagnosticBacklogEntity
import app.persistence.DoiInBacklogEntity
import app.persistence.DoiOutBacklogEntity
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The database MobileApp opens at start ("local-database", version 6), upgraded from a version 1 file.
 */
@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {
    private val app = RuntimeEnvironment.getApplication() as MobileApp
    private val db = app.database
    /**
     * A single thread keeps each test's database calls in order.
     */
    private val io = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        // The executor stops first, so no query is still running when the database closes.
        io.shutdown()
        db.close()
    }

    /** Room refuses the main thread, which is the test's thread here. */
    private fun <T> off(block: () -> T): T = io.submit(Callable { block() }).get()

    /** location_backlog has no insert in its DAO; rows reach it as an older version left them. */
    private fun insertLocation(sql: SQLiteDatabase, deviceId: Int, timestamp: Long, info: Int) {
        // The values follow the column order below; only device id, timestamp and info vary
        // between rows.
        val args = arrayOf<Any>(deviceId, 52.5, 13.4, 5.0, 90.0, 34.0, 7, timestamp, info, 1000.0)
        sql.execSQL("INSERT INTO `location_backlog` (`device-id`,`latitude`,`longitude`,`speed`,`orientation`," +
            "`height`,`satellites`,`timestamp`,`info`,`mileage`) VALUES (?,?,?,?,?,?,?,?,?,?)", args)
    }

    @Test
    fun versionOneDatabaseWithRowsUpgradesToSixAndKeepsThem() = off {
        // Version 1: location_backlog as the entity gives it, written by Room with its master table
        db.close()
        val file = app.getDatabasePath("local-database")
        // deleteDatabase also removes the journal files, so nothing of the version 6 database
        // remains.
        SQLiteDatabase.deleteDatabase(file)
        file.parentFile!!.mkdirs()
        // use closes the handle, so the file is complete before Room opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE IF NOT EXISTS `location_backlog` (`device-id` INTEGER NOT NULL, `latitude` REAL NOT NULL, " +
                "`longitude` REAL NOT NULL, `speed` REAL NOT NULL, `orientation` REAL NOT NULL, `height` REAL NOT NULL, " +
                "`satellites` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `info` INTEGER NOT NULL, `mileage` REAL NOT NULL, " +
                "PRIMARY KEY(`timestamp`))")
            v1.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            v1.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)", arrayOf<Any>(42, "version-1"))
            insertLocation(v1, 7, 1_000L, 255)
            insertLocation(v1, 8, 2_000L, 1)
            // A user_version of 1 is what makes Room run every migration from 1 up to 6.
            v1.version = 1
        }

        // Opening runs Migration1To2 ... Migration5To6 and checks the result against the entities
        val kept = db.locationBacklogDao.getOldest(10)
        // The file itself now reports version 6.
        assertEquals(6, db.openHelper.readableDatabase.version)
        assertEquals(listOf(7 to 1_000L, 8 to 2_000L), kept.map { it.deviceId to it.timestamp })
        // 255 in the first row shows that info came through the migrations unchanged.
        assertEquals(255, kept[0].info)
        // The tables the migrations added take rows
        db.doiOutBacklogDao.insert(DoiOutBacklogEntity(0L, "s", "d", 1L, 0))
        db.gatewayBacklogDao.insert(GatewayPacketModel(0L, 1L, 2L, byteArrayOf(1)))
        db.diagnosticBacklogDao.insert(DiagnosticBacklogEntity(0L, "j", 1L, "{}"))
        db.doiInBacklogDao.insert(DoiInBacklogEntity(1L, 1, "{}", 1L))
        // Each table holds just the row inserted above.
        assertEquals(listOf(1, 1, 1, 1), listOf(db.doiOutBacklogDao.count(), db.gatewayBacklogDao.count(), db.diagnosticBacklogDao.count(), db.doiInBacklogDao.getAll().size))
    }
}
