/*
 * Holds errorMessage only as a property, so the inherited exception message stays null.
 */
package app.error

class ErrorMessageException(val errorMessage : String) : RuntimeException()
