// Stand-in for the tab-admin app's UpdateService (component de.draritra.tabadmin/.UpdateService), written for this
// app's tests. The app binds it and talks to it over a Messenger (app/locale/RemoteConnection.kt): a request is a
// Message what=1 whose data holds the call's arguments plus "call_method" and "call_uuid"; the reply (what=1, to
// replyTo) carries the same "call_uuid" and the results. It answers from what it holds: "getConfigKeys" gives
// one String per asked key from its configuration (the shared preferences CONFIG_PREFS, e.g. TAB_TYPE),
// "getPhoneInfo" gives the String arrays "imei" (one per phone slot) and "ccid" (one per active SIM) read from
// the system; any other method is answered with an "error" text. A run binds it for that component (Robolectric:
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent with the binder of onBind).
package de.draritra.tabadmin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class UpdateService extends Service {
    public static final String CONFIG_PREFS = "tabadmin_config";
    private static final int MSG_CALL = 1;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_CALL) {
                super.handleMessage(msg);
                return;
            }
            Bundle request = msg.getData();
            Bundle reply = answer(request.getString("call_method"), request);
            reply.putString("call_uuid", request.getString("call_uuid"));
            Message answer = Message.obtain(null, MSG_CALL);
            answer.setData(reply);
            try {
                msg.replyTo.send(answer);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private Bundle answer(String method, Bundle request) {
        Bundle reply = new Bundle();
        if ("getConfigKeys".equals(method)) {
            SharedPreferences config = getApplicationContext().getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
            ArrayList<String> keys = request.getStringArrayList("keys");
            if (keys != null) {
                for (String key : keys) {
                    reply.putString(key, config.getString(key, null));
                }
            }
        } else if ("getPhoneInfo".equals(method)) {
            reply.putStringArray("imei", imeis());
            reply.putStringArray("ccid", ccids());
        } else {
            reply.putString("error", "Unknown method " + method);
        }
        return reply;
    }

    private String[] imeis() {
        TelephonyManager telephony = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        List<String> result = new ArrayList<>();
        for (int slot = 0; slot < telephony.getPhoneCount(); slot++) {
            String imei = telephony.getImei(slot);
            if (imei != null) result.add(imei);
        }
        return result.toArray(new String[0]);
    }

    private String[] ccids() {
        SubscriptionManager subscriptions = (SubscriptionManager) getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<String> result = new ArrayList<>();
        List<SubscriptionInfo> active = subscriptions.getActiveSubscriptionInfoList();
        if (active != null) {
            for (SubscriptionInfo info : active) {
                if (info.getIccId() != null) result.add(info.getIccId());
            }
        }
        return result.toArray(new String[0]);
    }
}
