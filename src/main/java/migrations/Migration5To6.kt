/*
 * Room migration from schema 5 to 6 that adds gateway_backlog, which stores its payload as a BLOB
 * along with a timestamp and a valid_until value.
 */
package migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.util.logDebug

class Migration5To6 : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        logDebug("Apply Migration 5 to 6")
        database.execSQL("CREATE TABLE IF NOT EXISTS `gateway_backlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `valid_until` INTEGER NOT NULL, `data` BLOB NOT NULL)")
    }
}
