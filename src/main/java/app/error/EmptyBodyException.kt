/*
 * Unchecked error whose fixed message says no body was received.
 */
package app.error

class EmptyBodyException : RuntimeException("Did not receive body")
