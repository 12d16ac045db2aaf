/*
 * Empties one private preferences file.
 */
package app.core

import android.content.Context

object PrefsUtils {
    /**
     * Removes every key of the named preferences file and waits for the write.
     */
    fun clear(context: Context, prefsName: String) {
        // commit blocks until the write is done, and its success result is dropped.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
