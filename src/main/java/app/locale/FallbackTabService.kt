/*
 * Implements TabService without touching the device: no app usage, no serial, no-op wake-up and
 * update calls, a fixed SimType, and a runCommand that starts no process and returns exit code -1.
 */
package app.locale

import app.sim.SimType

class FallbackTabService : TabService {

    override fun getAppUsage(): List<AppNetworkStats> = emptyList()

    override fun wakeUp() {
        // Nothing here
    }

    override fun runCommand(vararg command: String): CommandLineResponse {
        return CommandLineResponse(-1, "Not running on Acme TAB", "Not running on Acme TAB")
    }

    override fun getSerialNumber(): String? {
        return null
    }

    override fun getTabType(): SimType {
        return SimType.GPS_AUGE_MOBILE
    }

    override fun startUpdateService(updateNow: Boolean) {
        // Nothing here
    }

}
