/*
 * Takes the referrer extra of an incoming broadcast and, if it parses as a UUID, writes it to
 * default shared preferences under auth_token.
 */
package de.draritra.gpsaugemobile.receiver

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import java.util.UUID

class InstallBroadcastReceiver : BroadcastReceiver() {
    /**
     * commit writes synchronously, finishing before onReceive returns; the annotation silences the
     * lint warning about not using apply.
     */
    @SuppressLint("ApplySharedPref")
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing extra ends here without writing anything.
        val referrer = intent?.getStringExtra("referrer") ?: return
        // Only a UUID-formatted referrer is accepted
        try { UUID.fromString(referrer)
            // A null context also exits before any preference access.
            if (context == null) return
        } catch (e: Exception) { return }

        // Store the referrer as auth token
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auth_token", referrer).commit()
    }
}
