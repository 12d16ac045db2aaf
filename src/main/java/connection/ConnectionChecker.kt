/*
 * Contract for probing internet reachability and refreshing the stored connection state.
 */
package connection

interface ConnectionChecker
{
    fun updateConnectionState()
    fun checkInternet(): Boolean
}
