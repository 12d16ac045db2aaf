/*
 * Declares an empty Room DAO with no queries or methods.
 */
package app.backlog

import androidx.room.Dao

@Dao
interface PlaceholderDao
