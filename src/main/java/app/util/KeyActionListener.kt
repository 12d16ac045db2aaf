/*
 * Adapts a lambda to EnterKeyListener, running it on each enter press.
 */
package app.util

import app.permission.EnterKeyListener

internal class KeyActionListener(private val action: () -> Unit) : EnterKeyListener {
    override fun onEnter() {
        action()
    }
}
