/*
 * Gives the push message service the shared application instance: onCreate stores it in app before
 * the parent's onCreate runs.
 */
package de.draritra.gpsaugemobile.service;

import android.annotation.SuppressLint;

import de.draritra.gpsaugemobile.GpsAugeMobile_;

import app.push.PushMessageService;

@SuppressLint("Registered")
public final class FcmNotificationService_ extends PushMessageService {

	@Override
	public void onCreate() {
		init_();
		super.onCreate();
	}

	private void init_() {
        app = GpsAugeMobile_.getInstance();
	}
}
