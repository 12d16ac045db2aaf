package app.storage

/**
 * A queue that stores [PersistentStorage] objects persistently.
 */
interface PersistentQueue {
    /**
     * Get the head of the queue without removing it.
     * If there are no items, returns null.
     */
    fun peek(): PersistentStorage?

    /**
     * Get the head of the queue without removing it.
     */
    fun head(): PersistentStorage

    /** Pop the head of the queue and remove it. */
    fun poll(): PersistentStorage

    fun discardCache()

    /** Persist changes to flash/disk. */
    fun flush()

    /** Reset to empty queue. */
    fun reset()

    /** Reset and erase from flash/disk */
    fun delete()
}
