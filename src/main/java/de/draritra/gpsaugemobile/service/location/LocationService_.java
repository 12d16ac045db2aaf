/*
 * Connects the location service to its system managers and to five in-app broadcast actions, each
 * sent on to one handler of the parent class. onCreate first fills the manager fields and the
 * filter actions, then runs the parent's onCreate, and then registers one receiver per filter.
 * onDestroy unregisters the same five receivers before the parent's onDestroy. A nested intent
 * builder lets callers build intents that point at this class.
 */
package de.draritra.gpsaugemobile.service.location;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import de.draritra.gpsaugemobile.GpsAugeMobile_;

import androidx.core.content.ContextCompat;

import org.androidannotations.api.builder.ServiceIntentBuilder;

import app.location2.LocationService;

@SuppressLint("Registered")
public final class LocationService_ extends LocationService {

	@Override
	public void onCreate() {
		// init_ must come first so that the managers, app and filter actions are all set by the
		// time the parent's onCreate runs.
		init_();
		super.onCreate();
        // Registration has to follow init_, because a filter with no action added matches no
        // broadcast. RECEIVER_NOT_EXPORTED makes the system deliver only broadcasts sent from
        // within this app.
        ContextCompat.registerReceiver(this, resetReceiver, resetFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, configReceiver, configFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, doiReceiver, doiFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, doiSendReceiver, doiSendFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, wakeUpReceiver, wakeUpFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		// These five calls must match the five registrations in onCreate. unregisterReceiver
		// throws IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(resetReceiver);
		unregisterReceiver(configReceiver);
		unregisterReceiver(doiReceiver);
		unregisterReceiver(doiSendReceiver);
		unregisterReceiver(wakeUpReceiver);
		super.onDestroy();
	}

	/**
	 * Each manager is fetched by its service name and cast. getSystemService can return null for a
	 * feature the device does not have.
	 */
	private void init_() {
		notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
		bluetoothManager = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE));
		connectivityManager = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
		sensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));
		batteryManager = ((BatteryManager) getSystemService(BATTERY_SERVICE));
		powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
		alarmManager = ((AlarmManager) getSystemService(ALARM_SERVICE));
        app = GpsAugeMobile_.getInstance();
        // Each filter gets exactly one action, so each receiver answers exactly one broadcast.
        resetFilter.addAction("de.draritra.gpsaugemobile.broadcast.RESET_APP");
        configFilter.addAction("de.draritra.gpsaugemobile.broadcast.NEW_CONFIG");
		doiFilter.addAction("de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI");
		doiSendFilter.addAction("de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI_SEND");
		wakeUpFilter.addAction("de.draritra.gpsaugemobile.broadcast.TRIGGER_WAKE_UP");
	}

	/**
	 * Builds intents aimed at this class rather than at the parent LocationService.
	 */
	public static LocationServiceIntentBuilder newIntentBuilder(Context context) {
		return new LocationServiceIntentBuilder(context);
	}

	public static class LocationServiceIntentBuilder extends ServiceIntentBuilder<LocationServiceIntentBuilder> {

		public LocationServiceIntentBuilder(Context context) {
			// Passing LocationService_.class makes the intent name this class as its target
			// component.
			super(context, LocationService_.class);
		}

	}

    /**
     * The filter and receiver fields are set up when the object is constructed, before onCreate,
     * so init_ can add actions to them.
     */
    private final IntentFilter resetFilter = new IntentFilter();

    private final BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is ignored; any broadcast with the reset action triggers resetApp.
            resetApp();
        }
    };

	private final IntentFilter configFilter = new IntentFilter();

	private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this receiver passes the intent along, so the extras set by the sender of the
			// config broadcast reach onNewConfig.
			onNewConfig(intent);
		}
	};

    private final IntentFilter doiFilter = new IntentFilter();

	private final BroadcastReceiver doiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onTriggerDoi();
		}
	};

	private final IntentFilter doiSendFilter = new IntentFilter();

	private final BroadcastReceiver doiSendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onTriggerDoiSend();
		}
	};

	private final IntentFilter wakeUpFilter = new IntentFilter();

	private final BroadcastReceiver wakeUpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onTriggerWakeUp();
		}
	};

}
