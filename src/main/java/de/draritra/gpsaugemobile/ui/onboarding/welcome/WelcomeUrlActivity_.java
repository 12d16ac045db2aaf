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

    public <T> T getBean(Class<T> class1)
    {
        // This is an unchecked cast. It returns null for a class that was never passed to putBean.
        return (T) beans_.get(class1);
    }

    public <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }

    public void onCreate(Bundle bundle)
    {
        // While super.onCreate runs, this activity's notifier is the current one, so any listener
        // registered then attaches here. The previous notifier is restored afterwards.
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        initExtras(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // This runs after the notifier is restored. The setContentView override below then
        // notifies listeners, so view fields are bound only once the layout exists.
        setContentView(de.draritra.gpsaugemobile.R.layout.activity_welcome_url);
    }

    public <T> void putBean(Class<T> class1, T obj)
    {
        beans_.put(class1, obj);
    }

    public void setContentView(int i)
    {
        super.setContentView(i);
        // Every setContentView variant notifies listeners so view lookups rerun against the new
        // content.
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
