/*
 * Sets up the debug log screen. init_ only registers this activity for view changes, while the
 * notifier is installed around the parent's onCreate. Setting the log layout then triggers
 * onViewChanged, which finds the recycler view and calls setUpViews. Every setContentView overload
 * runs that lookup again.
 */
package de.draritra.gpsaugemobile.ui.main.debug;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.draritra.gpsaugemobile.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import app.debuglog.DebugLogActivity;

@SuppressLint("Registered")
public final class DebugLogActivity_ extends DebugLogActivity implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This notifier is current during init_ and the parent's onCreate, so the registration
		// goes to it. The earlier notifier is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// recyclerView stays null until this call, so setUpViews can only run after it.
		setContentView(R.layout.activity_debug_log);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		viewChangedNotifier.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		viewChangedNotifier.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		viewChangedNotifier.notifyViewChanged(this);
	}

	private final Map<Class<?>, Object> beanMap = new HashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> clz) {
		// Returns null if nothing was put for that class.
		return (T) beanMap.get(clz);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return super.findViewById(id);
	}

	@Override
	public <T> void putBean(Class<T> cls, T t) {
		beanMap.put(cls, t);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerView);
		// setUpViews runs after recyclerView is set, and again each time the content is replaced.
		setUpViews();
	}
}
