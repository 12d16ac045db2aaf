/*
 * Records log entries in a fixed ring of the newest 1000 and passes each one to an optional
 * listener; at VERBOSE diagnostics level a non-null message is also sent to the remote API first.
 */
package app.core

import app.config.MobileApp
import app.model2.LogMode

class Logger {

    enum class LogLevel(val modeName: String) {
        DEBUG("DEBUG"),
        INFO("INFO"),
        WARNING("WARNING"),
        ERROR("ERROR"),
    }

    data class LogEntry(
        val level: LogLevel,
        val fileName: String,
        val methodName: String,
        val lineNumber: Int,
        val message: String?,
        val timeStamp: Long = System.currentTimeMillis(),
        val id: Long = nextId++,
        )

    companion object {

        /**
         * Index 0 holds the oldest entry and the last index the newest; slots stay null until 1000
         * entries exist.
         */
        val buffer = arrayOfNulls<LogEntry>(1000)
        private var nextId = 0L

        fun log(
            logLevel: LogLevel,
            fileName: String?,
            methodName: String,
            lineNumber: Int,
            message: String?,
        ) {

            try
            {
                // A null anywhere in this chain leaves logMode null, so nothing is reported.
                val logMode = MobileApp.currentServiceLocator()?.settings?.peek()?.getConfig()?.diagnosticsLevel

                if (logMode == LogMode.VERBOSE && message != null) {
                    MobileApp.currentServiceLocator()?.remoteApi
                        ?.reportDiagnostics(Pair("LOG_${logLevel.modeName}", "$fileName:$lineNumber $methodName: $message"))
                }
            }
            catch (e: Throwable)
            {
                // Failures while reporting diagnostics are ignored
            }

            val logEntry: LogEntry
            // Threads log at the same time: the id and the shift are taken under one lock.
            synchronized(buffer) {
                logEntry = LogEntry(
                    logLevel,
                    fileName ?: "NULL",
                    methodName,
                    lineNumber,
                    message,
                )

                // Shift the ring of entries one slot towards the start, dropping the oldest
                for (i in 0 until buffer.size - 1) {
                    buffer[i] = buffer[i + 1]
                }

                buffer[buffer.lastIndex] = logEntry
            }

            // The listener runs outside the lock, on the calling thread, after the entry is
            // stored.
            listener?.onResult(logEntry)
        }

        var listener: Callback<LogEntry>? = null
    }
}
