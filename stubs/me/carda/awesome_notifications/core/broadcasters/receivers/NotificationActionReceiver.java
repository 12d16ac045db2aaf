// Stand-in for the notification plugin's NotificationActionReceiver
// (me.carda.awesome_notifications.core.broadcasters.receivers), written for this app's tests. The app hands it
// the intent of a tapped notification (WelcomeActivity, by reflection); it hands that action on to the Dart side
// of each cached Flutter engine, as a call "receivedAction" on the plugin's channel "awesome_notifications"
// with the intent's action, its extras and whether it came from the activity's last intent.
package me.carda.awesome_notifications.core.broadcasters.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class NotificationActionReceiver {
    public static final String CHANNEL = "awesome_notifications";

    public static void receiveActionIntent(Context context, Intent intent, boolean isFromLastIntent) {
        Map<String, Object> action = new HashMap<>();
        action.put("action", intent.getAction());
        Map<String, Object> extras = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
        }
        action.put("extras", extras);
        action.put("fromLastIntent", isFromLastIntent);
        for (FlutterEngine engine : FlutterEngineCache.getInstance().engines()) {
            new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .invokeMethod("receivedAction", action, null);
        }
    }
}
