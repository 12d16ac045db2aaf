/*
 * Receives one result, possibly null, through onResult, and can be written as a Kotlin lambda.
 */
package app.core

/**
 * Single-method callback. The value may be null, e.g. when a remote call gets no answer.
 */
fun interface Callback<T> {
    fun onResult(value: T?)
}
