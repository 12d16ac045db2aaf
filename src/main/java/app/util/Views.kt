/*
 * View helpers for full-width layout, an enabled look and showing the soft keyboard.
 */
package app.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

fun View.setFullWidth() {
  // Replaces any existing layout params, so margins or parent-specific settings are dropped.
  layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
  )
}

fun View.setEnabledState(enabled: Boolean, clickable: Boolean) {
  // Opacity and clickability are set independently, so a dimmed view can still take clicks.
  alpha = if (enabled) 1f else 0.3f
  isFocusable = clickable
  isClickable = clickable
}

fun View.showKeyboard() {
  // post defers the request until already queued UI work, such as layout, has run.
  post { showKeyboardNow() }
}

private fun View.showKeyboardNow() {
  val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
