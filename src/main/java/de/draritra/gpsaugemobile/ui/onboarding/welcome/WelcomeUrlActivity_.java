/*
 * An activity that shows the activity_welcome_url layout and notifies view-change listeners once
 * its views exist. During onCreate it installs its own OnViewChangedNotifier, so listeners
 * registered while the parent class creates itself attach to this activity. It then restores the
 * previous notifier and sets the layout. Each setContentView override calls notifyViewChanged
 * after the content is in place. A map keyed by class holds objects stored with putBean and read
 * back with getBean.
 */
package de.draritra.gpsaugemobile.ui.onboarding.welcome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import welcome.WelcomeUrlActivity;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class WelcomeUrlActivity_ extends WelcomeUrlActivity
    implements HasViews, BeanHolder
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap();

    public WelcomeUrlActivity_()
    {
    }

    private void initExtras(Bundle bundle)
    {
    }

    public <T> T getBean(Class<T> clazz)
    {
        // Returns null when nothing was stored for that class. The cast is unchecked, so a
        // mismatched object fails only when the caller uses it.
        return (T) beans_.get(clazz);
    }

    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    public void onCreate(Bundle bundle)
    {
        // The previous notifier is saved so it can be put back after super.onCreate. This confines
        // the swap to registrations made during the parent's creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        initExtras(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the restore, and setContentView then notifies the listeners
        // gathered during super.onCreate.
        setContentView(de.draritra.gpsaugemobile.R.layout.activity_welcome_url);
    }

    public <T> void putBean(Class<T> clazz, T obj)
    {
        // Storing again under the same class replaces the earlier object.
        beans_.put(clazz, obj);
    }

    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, android.view.ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }
}
