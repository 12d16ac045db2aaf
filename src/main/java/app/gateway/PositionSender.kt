/*
 * Contract for sending any number of gateway packets and getting back a deferred gateway response.
 */
package app.gateway

import app.model2.GatewayPacketModel
import nl.komponents.kovenant.Deferred

interface PositionSender {
    fun sendPositions(vararg locations: GatewayPacketModel): Deferred<GpsHttpGatewayResponse, Exception>
}
