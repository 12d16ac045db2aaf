package app.util

import android.text.TextUtils
import android.widget.EditText

/**
 * True for null or zero-length text; whitespace-only text counts as not empty.
 */
fun EditText.isTextEmpty() = TextUtils.isEmpty(text)

/**
 * Sets a listener to detect if the enter key has been pressed.
 */
fun EditText.setOnEnterKeyListener(action: (() -> Unit)?) =
    if (action == null) {
        // A null action removes any listener set before.
        setOnKeyListener(null)

    } else
        setOnKeyListener(KeyActionListener(action))
