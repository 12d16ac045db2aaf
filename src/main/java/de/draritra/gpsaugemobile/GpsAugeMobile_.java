/*
 * An Application subclass that stores itself in a static field and exposes it through getInstance,
 * so static code can reach the running app.
 */
package de.draritra.gpsaugemobile;

import android.annotation.SuppressLint;

import app.config.MobileApp;

@SuppressLint("Registered")
public final class GpsAugeMobile_ extends MobileApp {

	/**
	 * Written only in onCreate and never cleared.
	 */
	private static MobileApp INSTANCE_;

	/**
	 * Null until the application's onCreate has begun.
	 */
	public static MobileApp getInstance() {
		return INSTANCE_;
	}

	@Override
	public void onCreate() {
		// Set before super.onCreate, so the startup code and what it starts can already reach the app.
		INSTANCE_ = this;
		super.onCreate();
	}
}
