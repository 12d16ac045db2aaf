package app.permission

/**
 * The state of a loading operation.
 */
enum class LoadState {

    /**
     * Data is currently loading.
     */
    LOADING,

    /**
     * Data is loaded.
     */
    COMPLETE,

    /**
     * An error occurred.
     */
    ERROR
}
