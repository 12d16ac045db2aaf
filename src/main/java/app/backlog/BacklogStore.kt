/*
 * Takes gateway packets into the backlog and is told the outcome of each API call, including an
 * error flag.
 */
package app.backlog

import app.model2.GatewayPacketModel

interface BacklogStore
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
