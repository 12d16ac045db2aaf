/*
 * Posts gateway packets on a background Kovenant task and returns a deferred at once; bindResponse
 * links the blocking call's outcome to that deferred.
 */
package app.gateway

import api.ServiceProvider
import app.model2.GatewayPacketModel
import app.util.bindResponse
import app.util.toHexString
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task

class GpsPositionSender(private val repository: ServiceProvider) : PositionSender {
    override fun sendPositions(vararg locations: GatewayPacketModel): Deferred<GpsHttpGatewayResponse, Exception> {
        val retVal = deferred<GpsHttpGatewayResponse, Exception>()
        task {
            // Each packet's getData() is hex-encoded and the results are comma-joined, so packets
            // encoded as 0a and ff become the payload 0a,ff.
            val call = repository.getLocationApi().sendPositionsToGateway(locations.joinToString(separator = ",") {
                it.getData().toHexString()
            })
            call.execute()
        }.bindResponse(retVal)

        return retVal
    }
}
