package app.packet

import net.ixvevel.Packet

/**
 * A packet wrapping a bit-encoded string.
 */
class BitStringPacket(private val packetId: String, private val bitString: String) : Packet(packetId) {
    /**
     * The given bit string is returned unchanged as the type code.
     */
    override val typeCode: String
        get() = bitString
}
