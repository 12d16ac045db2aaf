/*
 * Implements TabService on the running Android app: shell commands through su, the network stats
 * service for per-app mobile traffic, and an explicit service start for updates. The tab type is
 * cached in tabType, which loadTabType fills from shared preferences and observeTabType refreshes
 * from app.tabAdminConnection. onTabTypeChanged writes each new value back to the same
 * preferences, so the next loadTabType sees it.
 */
package app.locale

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import app.config.MobileApp
import app.core.Callback
import app.sim.SimType
import app.util.logDebug
import app.util.logError

class RootTabService(private val app: MobileApp) : TabService {

    /**
     * Stays null until loadTabType runs or the admin connection reports a type, and until then
     * getTabType returns its default SimType.
     */
    private var tabType: SimType? = null

    /**
     * A null result is ignored and an unchanged type is not rewritten; apply() stores the value
     * asynchronously.
     */
    private fun onTabTypeChanged(type: SimType?) {
        type?.let {
            if (tabType != it) {
                tabType = it
                app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_TAB_TYPE, it.getTypeName())
                    .apply()
            }
        }
    }

    override fun getAppUsage(): List<AppNetworkStats> {
        val packageList = app.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val networkStats = mutableMapOf<Int, AppNetworkStats>()

        // Seeds one zero entry per installed package, keyed by uid. Buckets for uids with no
        // installed package are dropped, and packages that share a uid keep only the last one put.
        packageList.forEach {
            networkStats[it.uid] = AppNetworkStats(it.packageName, 0, 0, 0, 0)
        }

        val networkStatsManager =
            app.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager

        val nwStats = networkStatsManager.querySummary(
            ConnectivityManager.TYPE_MOBILE, null, 0, System.currentTimeMillis()
        )

        val bucket = NetworkStats.Bucket()

        while (nwStats.hasNextBucket()) {
            nwStats.getNextBucket(bucket)

            networkStats[bucket.uid]?.apply {
                txBytes += bucket.txBytes
                rxBytes += bucket.rxBytes
                txPackets += bucket.txPackets
                rxPackets += bucket.rxPackets
            }
        }

        nwStats.close()

        val result = mutableListOf<AppNetworkStats>()

        networkStats.values.toList().forEach {
            // An entry is returned only when both its received and sent byte totals are nonzero,
            // so an app that only downloaded is left out.
            if (it.rxBytes != 0L && it.txBytes != 0L) {
                result += it
            }
        }

        return result
    }

    override fun wakeUp() {
        runCommand("su root input keyevent KEYCODE_WAKEUP")
    }

    override fun runCommand(vararg command: String): CommandLineResponse {
        // A single argument goes to exec(String), which splits it on whitespace, so callers can
        // pass a whole command line. Several arguments are used as the argument array exactly as
        // given.
        val process = if (command.size == 1) {
            Runtime.getRuntime().exec(command[0])
        } else {
            Runtime.getRuntime().exec(command)
        }

        val output = StringBuilder()

        output.append(process.inputStream.bufferedReader().use { it.readText() })

        val error = StringBuilder()

        error.append(process.errorStream.bufferedReader().use { it.readText() })

        // Both streams are read to the end before waiting, and output and error are trimmed before
        // being returned.
        val processOutputCode = process.waitFor()

        return CommandLineResponse(processOutputCode, output.toString().trim(), error.toString().trim())
    }

    override fun getSerialNumber(): String? {
        return try {
            val response = runCommand("su root getprop ro.serialno")
            // A non-zero exit or blank output both give null, as does any exception from running
            // the command.
            if (response.resultCode == 0) {
                response.output.ifBlank { null }
            } else {
                null
            }
        } catch (e: Exception) {
            logError("Error reading device serial", e)
            null
        }
    }

    override fun getTabType(): SimType {
        // Asks the admin connection for a fresh type, but returns tabType as it stands when
        // observeTabType returns. A reply that arrives later only affects later calls.
        observeTabType {
            onTabTypeChanged(it)
        }
        return tabType ?: SimType.DRARITRA_SIM
    }

    override fun startUpdateService(updateNow: Boolean) {
        val intent = Intent()
        intent.component = ComponentName(
            "de.draritra.tabadmin",
            "de.draritra.tabadmin.UpdateService"
        )
        intent.putExtra(EXTRA_UPDATE_NOW, updateNow)
        try {
            // From Android O on, a background app must use startForegroundService. Failures here
            // are only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent)
            } else {
                app.startService(intent)
            }
        } catch (e: Exception) {
            logDebug("Error starting update service")
        }
    }

    private fun notifyTabTypeListener(listener: Callback<SimType?>, value: String?) {
        listener.onResult(value?.let { SimType.findByTypeName(it) })
    }

    fun loadTabType() {
        val type = app
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(PREF_TAB_TYPE, PREF_TAB_TYPE)
        tabType = SimType.findByTypeName(type ?: PREF_TAB_TYPE)
    }

    /**
     * The admin app is (re)connected: its tab type may differ from the cached one.
     */
    fun onAdminConnected() {
        observeTabType {
            onTabTypeChanged(it)
        }
    }

    fun observeTabType(callback: Callback<SimType?>) {
        app.tabAdminConnection.getConfigValue("TAB_TYPE") { notifyTabTypeListener(callback, it) }
    }

    companion object {
        private const val PREF_NAME = "gpsauge_tab_persistent_values"
        private const val PREF_TAB_TYPE = "tabType"
        private const val EXTRA_UPDATE_NOW = "update_now"
    }
}
