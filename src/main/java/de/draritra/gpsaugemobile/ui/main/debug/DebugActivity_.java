/*
 * Prepares the debug screen. Before the parent's onCreate runs, the view-change notifier, sensor
 * manager and app instance are set up. After that, the debug layout is set as content, which makes
 * onViewChanged look up seven views and then call setupMotionService. Every setContentView
 * overload notifies listeners after the content changes, so the view fields are looked up again
 * whenever the layout is replaced. Beans are stored in a map keyed by class.
 */
package de.draritra.gpsaugemobile.ui.main.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import de.draritra.gpsaugemobile.GpsAugeMobile_;

import java.util.HashMap;
import java.util.Map;

import kotlin.ExperimentalUnsignedTypes;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import app.debuglog.DebugActivity;

@SuppressLint("Registered")
@ExperimentalUnsignedTypes
public final class DebugActivity_ extends DebugActivity implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This activity's notifier is installed while init_ and the parent's onCreate run, so the
		// listener registered in init_ is attached to it. The previous notifier is restored
		// afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The view fields are filled only from this call on, so they are still null while the
		// parent's onCreate runs.
		setContentView(de.draritra.gpsaugemobile.R.layout.activity_debug);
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
		// Returns null for a class that was never put. The cast is unchecked, so a stored value of
		// the wrong type only fails where the caller uses it.
		return (T) beanMap.get(clz);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        app = GpsAugeMobile_.getInstance();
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
		// A lookup returns null if the id is not in the current layout. A cast throws
		// ClassCastException if the view has a different type.
		positionStatusTextView = (TextView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.positionStatusTextView);
		positionLocationTextView = (TextView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.positionLocationTextView);
		filterStatusTextView = (TextView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.filterStatusTextView);
		backlogStatusTextView = (TextView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.backlogStatusTextView);
		motionStatusTextView = (TextView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.motionStatusTextView);
		filterCardView = (CardView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.filterCardView);
		logSizeTextView = (TextView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.logSizeTextView);
		// Runs after every field is set, and again each time the content view is replaced.
		setupMotionService();
	}
}
