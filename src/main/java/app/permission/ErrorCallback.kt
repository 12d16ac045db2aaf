package app.permission

/**
 * A simple error handler that reports an exception.
 */
interface ErrorCallback {

    /**
     * Reports the error.
     *
     * @param exception the exception that caused the error
     */
    fun onError(exception: Exception)
}
