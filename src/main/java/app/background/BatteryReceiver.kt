package app.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.config.MobileApp
import app.packet.BatteryPacket
import sync.PacketSink
import app.util.logDebug
import kotlin.math.roundToInt
import nl.komponents.kovenant.task

//Receives Battery Information and then adds the information to the relevant managers
class BatteryReceiver(
    private val app: MobileApp,
    private val fmsSender: PacketSink
) :
    BroadcastReceiver() {

    private var lastPercent: Int? = null
    private var charging: Boolean? = null
    private var registered = false

    private fun readInitialBattery() {
        //Read the initial stats or else we'll need to wait until
        // the battery actually changes state or else it won't update :(
        val intent = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (intent != null)
            handleBatteryIntent(intent)
    }

    //Main receiver code, calculates battery percentage etc, then sends on to fms
    private fun handleBatteryIntent(intent: Intent) {
        val chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // Any nonzero EXTRA_PLUGGED value counts as charging, whether AC, USB or wireless.
        val plugged = chargePlug != 0
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // For example, level 45 and scale 50 give 90. The scale default of 100 avoids dividing by
        // zero when the extra is absent.
        val batteryPct = (level / scale.toFloat() * 100).roundToInt()
        // The first reading always sends, because lastPercent starts as null. After that, only a
        // change in percent or plugged state sends.
        if (hasChanged(batteryPct, plugged)) {
            logDebug("BatteryChanged Charge:$plugged Percent:$batteryPct")
            lastPercent = batteryPct
            charging = plugged
            task {
                fmsSender.storePackets(BatteryPacket(batteryPct, plugged))
            }
        }
    }

    private fun hasChanged(batteryPct: Int, plugged: Boolean) =
        lastPercent == null ||
                batteryPct != lastPercent ||
                plugged != charging

    fun register() {
        // This reads on every call, but hasChanged suppresses repeated packets.
        readInitialBattery()
        // The guard keeps the receiver from being registered twice. unregister skips it when not
        // registered, since Android throws for an unknown receiver.
        if (!registered) {
            registered = true
            app.registerReceiver(this, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
    }

    fun unregister() {
        if (registered) {
            registered = false
            app.unregisterReceiver(this)
        }
    }

    //Main work when a battery change intent is received
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.action == Intent.ACTION_BATTERY_CHANGED) {
            handleBatteryIntent(intent)
        }
    }
}
