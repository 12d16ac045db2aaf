package app.packet

import app.util.toBit
import app.util.toBitStringOrOnes
import net.ixvevel.Packet

/**
 * A packet describing sensor values of the battery.
 */
class BatteryPacket(
        private val batteryPercentage: Int?,
        private val charging: Boolean?
): Packet("6Y") {
    /**
     * Percentage is written in 8 bits, then the charging flag in 2.
     */
    override val typeCode: String
        get() = batteryPercentage.toBitStringOrOnes(8) +
                charging?.toBit().toBitStringOrOnes(2)
}
