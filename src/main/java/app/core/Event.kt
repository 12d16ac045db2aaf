/*
 * Yields content on the first read of value only; later reads get null.
 */
package app.core

open class Event<out T>(private val content: T) {

    private var consumed = false

    @get:Synchronized
    val value: T?
        get() = if (consumed) {
            null
        } else {
            consumed = true
            content
        }

}
