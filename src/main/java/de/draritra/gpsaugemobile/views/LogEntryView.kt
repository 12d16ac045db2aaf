/*
 * A row view for one logger entry, whose three text views are injected from the layout by the code
 * that the annotation processor generates. bind paints the whole row in a color chosen by log
 * level and fills in the formatted time, the source position and the message. It must only be
 * called after injection has populated the views.
 */
package de.draritra.gpsaugemobile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.core.Logger
import de.draritra.gpsaugemobile.R
import java.text.SimpleDateFormat
import java.util.Date
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.view_log_entry)
open class LogEntryView : LinearLayout
{
    @ViewById(R.id.nameTextView)
    protected lateinit var nameTextView: TextView

    @ViewById(R.id.messageTextView)
    protected lateinit var messageTextView: TextView

    @ViewById(R.id.dateTextView)
    protected lateinit var dateTextView: TextView

    constructor(context: Context) : this(context, null, 0)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)


    // The pattern is day.month.year followed by 24-hour time with seconds, in the default locale;
    // each view keeps its own formatter.
    private val dateFormat =
        SimpleDateFormat("dd.MM.yyyy HH:mm:ss")


    fun bind(logEntry: Logger.LogEntry)
    {

        // The when covers all four levels, so it always yields one of the color resource ids
        // resolved below.
        val logLevelString = when (logEntry.level)
        {
            Logger.LogLevel.DEBUG ->
            {
                R.color.logLevelDebug
            }

            Logger.LogLevel.INFO ->
            {
                R.color.logLevelInfo
            }

            Logger.LogLevel.WARNING ->
            {
                R.color.logLevelWarning
            }

            Logger.LogLevel.ERROR ->
            {
                R.color.logLevelError
            }
        }
        setBackgroundColor(context.getColor(logLevelString))


        dateTextView.text = dateFormat.format(Date(logEntry.timeStamp))
        // Shows the source position as file:line method, for example Foo.kt:42 bind.
        nameTextView.text = "${logEntry.fileName}:${logEntry.lineNumber} ${logEntry.methodName}"
        messageTextView.text = logEntry.message
    }

}
