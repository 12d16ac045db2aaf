/*
 * Wraps a default network callback behind register and unregister, guarded by a flag so the system
 * callback is added and removed at most once each. The Network argument is dropped, so callers
 * learn only whether a network is available.
 */
package app.background

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Follows the default network: callback(true) when one becomes available, callback(false) when
 * it is lost.
 */
class NetworkMonitor(
    context: Context,
    private val connectivityManager: ConnectivityManager,
    private val callback: (Boolean) -> Unit
) : ConnectivityManager.NetworkCallback() {

    private var registered = false

    fun register() {
        if (registered) return
        registered = true
        connectivityManager.registerDefaultNetworkCallback(this)
    }

    fun unregister() {
        if (!registered) return
        registered = false
        connectivityManager.unregisterNetworkCallback(this)
    }

    override fun onAvailable(network: Network) {
        callback(true)
    }

    override fun onLost(network: Network) {
        callback(false)
    }
}
