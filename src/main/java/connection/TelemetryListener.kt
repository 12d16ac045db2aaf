package connection

import app.model2.GatewayPacketModel

interface TelemetryListener
{
    fun storePackets(vararg packets: GatewayPacketModel)
    fun onApiResult(
        service: String,
        data: String,
        timestamp: Long,
        counter: Int,
        apiError: Boolean
    )
}
