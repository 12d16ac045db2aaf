/*
 * Room migration from schema 3 to 4 that creates the two backlog tables, doi_in_backlog first and
 * then doi_out_backlog.
 */
package migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.util.logDebug

class Migration3To4 : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        logDebug("Apply Migration 3 to 4")
        // Rows are keyed by the supplied message_id with no autoincrement, so a second insert with
        // the same id conflicts instead of adding a row.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `doi_in_backlog` (`message_id` INTEGER NOT NULL, `service_id` INTEGER NOT NULL, `data` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`message_id`))"
        )

        // Here, by contrast, SQLite assigns the ids itself.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `doi_out_backlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `service` TEXT NOT NULL, `data` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)"
        )
    }
}
