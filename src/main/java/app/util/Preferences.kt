/*
 * Adds one to a stored Int, starting from defValue when the key is absent; Int.MAX_VALUE wraps to
 * Int.MIN_VALUE.
 */
package app.util

import android.content.SharedPreferences

fun SharedPreferences.incrementInt(key: String, defValue: Int = 0, commit: Boolean = false) {
    val currentValue = getInt(key, defValue)
    val editor = this.edit()
    editor.putInt(key, currentValue + 1)
    // commit writes synchronously, apply writes in the background.
    when (commit) {
        true -> editor.commit()
        false -> editor.apply()
    }
}
