/*
 * Declares the device-level operations the app needs, implemented either with root commands or as
 * no-ops.
 */
package app.locale

import app.sim.SimType

interface TabService {

    fun getAppUsage(): List<AppNetworkStats>

    fun wakeUp()

    fun runCommand(vararg command: String): CommandLineResponse

    fun getSerialNumber(): String?

    fun getTabType(): SimType

    fun startUpdateService(updateNow: Boolean)

}
