/*
 * Room migration from schema 2 to 3 that adds internal_log, whose time column is TEXT, unlike the
 * INTEGER time in diagnostic_backlog.
 */
package migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.util.logDebug

class Migration2To3 : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        logDebug("Apply Migration 2 to 3")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `internal_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` TEXT NOT NULL, `message` TEXT NOT NULL)"
        )
    }
}
