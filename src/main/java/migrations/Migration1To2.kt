/*
 * Room migration from schema 1 to 2 that adds the diagnostic_backlog table; IF NOT EXISTS keeps it
 * from failing when the table is already there.
 */
package migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.util.logDebug

class Migration1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        logDebug("Apply Migration 1 to 2")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `diagnostic_backlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jwt` TEXT NOT NULL, `time` INTEGER NOT NULL, `values` TEXT NOT NULL)"
        )
    }
}
