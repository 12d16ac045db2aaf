package connection

import app.di.AppComponent
import app.model2.ConnectionState
import app.model2.GatewayPacketModel
import de.draritra.gpsaugemobile.data.room.LocalDatabase

class PacketRecorder(
    private val serviceLocator: AppComponent,
    private val database: LocalDatabase,
) : TelemetryListener
{
    private fun markNoInternet()
    {
        if (serviceLocator.getConnectionStatus() == ConnectionState.CONNECTED)
            serviceLocator.setConnectionStatus(ConnectionState.CONNECTED_NO_INTERNET)
    }

    override fun storePackets(vararg packets: GatewayPacketModel)
    {
        markNoInternet()
        database.getPositionDao()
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
