/*
 * Supplies a value on demand through run, and can be written as a Kotlin lambda.
 */
package app.core

/**
 * Supplies a value on demand, e.g. whether a denial was already handled by the caller.
 */
fun interface Producer<T> {
    fun run(): T
}
