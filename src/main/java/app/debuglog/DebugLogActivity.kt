/*
 * Shows the log buffer in a list and appends new entries while the screen is in the foreground.
 * setUpViews attaches the adapter and layout manager after views are injected. onResume reloads
 * the whole buffer, scrolls to the end and registers as Logger.listener, and onPause unregisters.
 * Each entry passed to onResult goes through LogAdapter, which posts its change notifications to
 * the main looper.
 */
package app.debuglog

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.Callback
import app.core.Logger
import app.core.Logger.LogEntry
import app.util.setFullWidth
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.views.LogEntryView
import de.draritra.gpsaugemobile.views.LogEntryView_
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById

@SuppressLint("Registered")
@EActivity(R.layout.activity_debug_log)
open class DebugLogActivity : AppCompatActivity(), Callback<LogEntry> {

    @ViewById(R.id.recyclerView)
            protected lateinit var recyclerView: RecyclerView
    protected lateinit var layoutManager: LinearLayoutManager

    /**
     * Created with the activity, so it exists before the views are injected.
     */
    private val adapter = LogAdapter()

    @AfterViews
    fun setUpViews() {
        recyclerView.adapter = adapter
        // Kept in a field because onResult compares its last fully visible position with the entry
        // count, so setUpViews must have run first.
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))
    }

    override fun onResume() {
        super.onResume()
        adapter.replaceEntries(Logger.buffer)
        // Posted so the scroll runs after the queued data-change notification and layout.
        recyclerView.post { recyclerView.scrollToPosition(adapter.entries.lastIndex) }
        Logger.listener = this@DebugLogActivity
    }

    override fun onPause() {
        // Cleared before super.onPause so entries are not appended while paused; onResume reloads
        // the full buffer instead.
        Logger.listener = null
        super.onPause()
    }

    override fun onResult(log: LogEntry?) {
        if (log == null) return
        // Only follow new entries if the list was already scrolled to the bottom
        val needToScroll = layoutManager.findLastCompletelyVisibleItemPosition() == adapter.entries.size - 1

        // Example: with 10 entries and position 9 fully visible, needToScroll is true, so after
        // this eleventh entry the list scrolls to index 10.
        adapter.addEntry(log)

        if (needToScroll) {
            recyclerView.post { recyclerView.smoothScrollToPosition(adapter.entries.lastIndex) }
        }
    }

    class LogAdapter : RecyclerView.Adapter<LogViewHolder>() {

        val entries: MutableList<LogEntry> = mutableListOf()

        private val handler = Handler(Looper.getMainLooper())

        fun addEntry(entry: LogEntry) {
            entries.add(entry)

            // Posted to the main looper, so the notification runs on the main thread whichever
            // thread logged the entry.
            handler.post { notifyDataSetChanged() }
        }

        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            holder.view.bind(entries[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
            val view = LogEntryView_.create(parent.context)
            view.setFullWidth()
            return LogViewHolder(view)
        }

        override fun getItemCount(): Int {
            return entries.size
        }

        override fun getItemId(position: Int): Long {
            return entries[position].id
        }

        fun replaceEntries(log: Array<LogEntry?>) {
            entries.clear()
            // Null slots in the buffer array are skipped, so entries holds only real log entries.
            entries.addAll(log.filterNotNull())

            handler.post { notifyDataSetChanged() }
        }
    }

    class LogViewHolder(val view: LogEntryView) : RecyclerView.ViewHolder(view)
}
