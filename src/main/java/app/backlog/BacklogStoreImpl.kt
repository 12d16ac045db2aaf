/*
 * Stores gateway packets through the database's gateway backlog DAO and lowers the shared
 * connection status when packets end up there.
 */
package app.backlog

import app.di.AppComponent
import app.model2.ConnectionState
import app.model2.GatewayPacketModel
import de.draritra.gpsaugemobile.data.room.LocalDatabase

class BacklogStoreImpl(
    private val serviceLocator: AppComponent,
    private val database: LocalDatabase,
) : BacklogStore
{
    private fun markNoInternet()
    {
        // Only CONNECTED is lowered to CONNECTED_NO_INTERNET; DISCONNECTED and an already lowered
        // status stay as they are.
        if (serviceLocator.connectionStatus == ConnectionState.CONNECTED)
            serviceLocator.connectionStatus = ConnectionState.CONNECTED_NO_INTERNET
    }

    override fun storePackets(vararg packets: GatewayPacketModel)
    {
        // The status is lowered before the insert, so it changes even if the insert throws.
        markNoInternet()
        database.gatewayBacklogDao
            .insert(*packets)
    }

    override fun onApiResult(
        service: String,
        data: String,
        timestamp: Long,
        counter: Int,
        apiError: Boolean
    )
    {
        if (!apiError)
            markNoInternet()

    }

}
