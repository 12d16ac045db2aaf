/*
 * Sends debug, info, warning and error text to Android's log and to the app's Logger, tagged with
 * the calling frame's file, method and line. Frames are read at fixed stack depths, so each
 * function must be called directly from the code being logged; a wrapping helper would be recorded
 * instead of its caller. Debug text goes only to Logger, and errors can skip Logger. logVerbose,
 * logNothing and logLazy do nothing.
 */
package app.util

import android.util.Log
import app.core.Logger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale

private val gson: Gson = Gson()
private val prettyGson = GsonBuilder().setPrettyPrinting().create()

private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.GERMANY)

fun logVerbose(text: Any?) {}

fun logNothing() { /* Dummy function */
}

fun logDebug(text: Any?) {
    val textToLog = text ?: "NULL"
    // Index 3 is taken as the direct caller, with the earlier frames belonging to the stack lookup
    // and to this function.
    val stackTraceElement = Thread.currentThread().stackTrace[3]
    var messageText = textToLog
    // Arrays would otherwise print as type and hash, so each primitive array and any object array
    // is expanded; for example, an IntArray of 1 and 2 logs as [1, 2].
    if (textToLog.javaClass.isArray) {
        messageText = when (textToLog) {
            is FloatArray -> textToLog.contentToString()
            is IntArray -> textToLog.contentToString()
            is ShortArray -> textToLog.contentToString()
            is LongArray -> textToLog.contentToString()
            is ByteArray -> textToLog.contentToString()
            is DoubleArray -> textToLog.contentToString()
            else -> (textToLog as Array<*>).contentDeepToString()
        }
    }
    Logger.log(
        Logger.LogLevel.DEBUG,
        stackTraceElement.fileName,
        stackTraceElement.methodName,
        stackTraceElement.lineNumber,
        messageText.toString()
    )
}

fun Any.logLazy(task: () -> Any) {}

fun logError(text: Any?, exception: Throwable, isInternal: Boolean = false) {
    // A call without isInternal goes through the compiler's logError$default frame, one deeper.
    val stackTraceElement = Thread.currentThread().stackTrace.let { it[if (it[3].methodName == "logError\$default") 4 else 3] }
    // Non-null text follows the method name as ": text"; null leaves only the location.
    var message: String = text?.let { ": $text" } ?: ""
    if (exception is UnknownHostException) {
        message += "\n\t" + exception.localizedMessage
    }
    Log.e(
        "GPSauge/" + Thread.currentThread().name,
        "(" + stackTraceElement.fileName + ":" + stackTraceElement.lineNumber + ") " +
                stackTraceElement.methodName + message, exception
    )
    // Internal errors reach only Android's log; Logger receives the raw text, never the exception.
    if (!isInternal) {
        Logger.log(
            Logger.LogLevel.ERROR, stackTraceElement.fileName,
            stackTraceElement.methodName, stackTraceElement.lineNumber, text?.toString()
        )
    }
}

fun logInfo(text: Any?) {
    val stackTraceElement = Thread.currentThread().stackTrace[3]
    // For example, the tag is GPSauge/main and the message is (Main.kt:42) onCreate: started.
    Log.i(
        "GPSauge/" + Thread.currentThread().name,
        "(" + stackTraceElement.fileName + ":" + stackTraceElement.lineNumber + ") " +
                stackTraceElement.methodName + ": " + text
    )
    Logger.log(
        Logger.LogLevel.INFO, stackTraceElement.fileName,
        stackTraceElement.methodName, stackTraceElement.lineNumber, text?.toString()
    )
}

fun logWarning(text: Any?) {
    val stackTraceElement = Thread.currentThread().stackTrace[3]
    Log.w(
        "GPSauge/" + Thread.currentThread().name,
        "(" + stackTraceElement.fileName + ":" + stackTraceElement.lineNumber + ") " +
                stackTraceElement.methodName + ": " + text
    )
    Logger.log(
        Logger.LogLevel.WARNING, stackTraceElement.fileName,
        stackTraceElement.methodName, stackTraceElement.lineNumber, text?.toString()
    )
}
