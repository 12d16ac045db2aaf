/*
 * A single operation, flush, implemented by BacklogManagerImpl.
 */
package app.backlog

/**
 * Moves what is queued in the backlog on, so that older points go out before a new one.
 */
interface BacklogManager {
    fun flush()
}
