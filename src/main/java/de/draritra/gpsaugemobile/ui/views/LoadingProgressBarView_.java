/*
 * A loading view that fills itself from the loading_progress_bar layout and then wires its
 * inherited progressBar field. The constructor registers the view as a listener on its own
 * notifier. When inflation from XML finishes, onFinishInflate inflates the layout into this view
 * once and notifies that notifier. This calls onViewChanged, which looks up the progress bar by
 * id.
 */
package de.draritra.gpsaugemobile.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import ui.LoadingView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoadingProgressBarView_ extends LoadingView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public LoadingProgressBarView_(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        init_();
    }

    private void init_()
    {
        // The swap makes registerOnViewChangedListener attach this view to its own notifier. The
        // previous notifier is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    public void onFinishInflate()
    {
        // The flag stops a repeated onFinishInflate from inflating the layout a second time. The
        // super call still runs every time.
        if (!alreadyInflated_)
        {
            alreadyInflated_ = true;
            inflate(getContext(), de.draritra.gpsaugemobile.R.layout.loading_progress_bar, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    public void onViewChanged(HasViews hasviews)
    {
        // If the layout lacks progress_bar, findViewById yields null and progressBar is set to
        // null.
        progressBar = (ProgressBar)hasviews.internalFindViewById(de.draritra.gpsaugemobile.R.id.progress_bar);
    }
}
