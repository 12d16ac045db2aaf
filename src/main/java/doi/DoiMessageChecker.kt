/*
 * Contract for checking for DOI messages, with optional success and fail callbacks.
 */
package doi

interface DoiMessageChecker {
    fun check(success: (() -> Unit)?, fail: (() -> Unit)?)
}
