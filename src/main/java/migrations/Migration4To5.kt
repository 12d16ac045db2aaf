/*
 * Room migration from schema 4 to 5 that adds a counter column to doi_out_backlog by rebuilding
 * the table under a temporary name and swapping it in.
 */
package migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.util.logDebug

class Migration4To5 : Migration(4, 5) {
    /**
     * Copied rows keep their ids and get counter 0 from the column default, because the INSERT
     * names no counter column. The rename must come after the drop, since the old name is taken
     * until then.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        logDebug("Apply Migration 4 to 5")

        // create new table
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `new_doi_out_backlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `service` TEXT NOT NULL, `data` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `counter` INTEGER NOT NULL DEFAULT 0)"
        )

        // copy data
        database.execSQL("INSERT INTO `new_doi_out_backlog` (`id`, `service`, `data`, `timestamp`) SELECT `id`, `service`, `data`, `timestamp` FROM `doi_out_backlog`")

        // delete old table
        database.execSQL("DROP TABLE `doi_out_backlog`")

        // rename new table
        database.execSQL("ALTER TABLE `new_doi_out_backlog` RENAME TO `doi_out_backlog`")
    }
}
