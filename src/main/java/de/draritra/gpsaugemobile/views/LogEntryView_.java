/*
 * Adds to LogEntryView the inflation of view_log_entry and the binding of its three text views.
 * The constructor registers this view with its own notifier. onFinishInflate inflates the layout
 * into this view once and then notifies, and that calls onViewChanged to fill nameTextView,
 * messageTextView and dateTextView.
 */
package de.draritra.gpsaugemobile.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LogEntryView_ extends LogEntryView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public LogEntryView_(Context context)
    {
        super(context);
        init_();
    }

    /**
     * A view built in code is not inflated from XML, so nothing else calls onFinishInflate.
     * Without this call the layout is never added and the text view fields stay null.
     */
    public static LogEntryView create(Context context)
    {
        LogEntryView_ view = new LogEntryView_(context);
        view.onFinishInflate();
        return view;
    }

    private void init_()
    {
        // The notifier is swapped in only for the registration, so this view listens to its own
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * onViewChanged does its lookups through this method via HasViews. It searches this view's
     * children, so it finds the text views only after inflation.
     */
    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    public void onFinishInflate()
    {
        // Inflation happens at most once, even though create and the framework may both call this.
        if (!alreadyInflated_)
        {
            alreadyInflated_ = true;
            inflate(getContext(), de.draritra.gpsaugemobile.R.layout.view_log_entry, this);
            // The notify has to come after inflate; before it, every lookup in onViewChanged would
            // return null.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    public void onViewChanged(HasViews hasviews)
    {
        // An id that is missing from the layout leaves its field null, because findViewById
        // returns null for it.
        nameTextView = (TextView)hasviews.internalFindViewById(de.draritra.gpsaugemobile.R.id.nameTextView);
        messageTextView = (TextView)hasviews.internalFindViewById(de.draritra.gpsaugemobile.R.id.messageTextView);
        dateTextView = (TextView)hasviews.internalFindViewById(de.draritra.gpsaugemobile.R.id.dateTextView);
    }
}
