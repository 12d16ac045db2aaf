/*
 * Unchecked error whose fixed message, No Token, marks a missing token.
 */
package app.error

class NoTokenException : RuntimeException("No Token")
