/*
 * Binds the login fragment's views and its click handling. onCreate registers the listener and
 * sets app. onCreateView keeps the root view that internalFindViewById searches. onViewCreated
 * triggers onViewChanged, which looks up the seven views, attaches the login click handler and
 * calls onViewsReady. onDestroyView clears the root and every view field, so nothing holds a view
 * after it is gone.
 */
package de.draritra.gpsaugemobile.ui.onboarding.login.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.draritra.gpsaugemobile.GpsAugeMobile_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import app.login.LoginFragment;
import ui.LoadingView;

public final class LoginFragment_ extends LoginFragment implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();
	/**
	 * Set in onCreateView and cleared in onDestroyView. While it is null, every view lookup
	 * returns null.
	 */
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener registration in init_ goes to this fragment's notifier. The earlier
		// notifier is restored after the parent's onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
		// The parent's view is kept if it returned one. Only when it returns null is the login
		// layout inflated, without attaching it to the container.
		if (fragmentView == null) {
			fragmentView = inflater.inflate(de.draritra.gpsaugemobile.R.layout.fragment_login, container, false);
		}
		rootView = fragmentView;
		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The views are looked up only after the parent's onViewCreated has finished.
		viewChangedNotifier.notifyViewChanged(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The fields are nulled after the parent's onDestroyView has run. A lookup made after this
		// point returns null.
		rootView = null;
		mContentView = null;
		mProgressBar = null;
		mGpsAccountEditText = null;
		mPasswordEditText = null;
		mLoginButton = null;
		openLinkLayout = null;
		logoImageView = null;
	}

	private final Map<Class<?>, Object> beanMap = new HashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> clz) {
		// Returns null for a class that was never put.
		return (T) beanMap.get(clz);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = GpsAugeMobile_.getInstance();
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
        // Searches only within this fragment's root view. It returns null before onCreateView and
        // after onDestroyView.
        return (rootView == null) ? null : (T) rootView.findViewById(id);
	}

	@Override
	public <T> void putBean(Class<T> cls, T t) {
		beanMap.put(cls, t);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		mContentView = hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.content);
		mProgressBar = (LoadingView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.loading_bar);
		mGpsAccountEditText = (EditText) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.input_username);
		mPasswordEditText = (EditText) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.input_password);
		mLoginButton = (Button) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.login_button);
		openLinkLayout = (LinearLayout) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.open_link_layout);
		logoImageView = (ImageView) hasViews.internalFindViewById(de.draritra.gpsaugemobile.R.id.logo_image_view);
		// The click listener is attached only if the layout contains the login button. Otherwise
		// clicks are never handled.
		View tmpLoginButton = mLoginButton;
		if (tmpLoginButton != null) {
			tmpLoginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onLoginClicked();
				}
			});
		}
		// Called last, after all fields are set and the click listener is attached.
		onViewsReady();
	}
}
