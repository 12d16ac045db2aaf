package app.ble2

import java.util.UUID

/**
 * UUID.fromString throws on a malformed string when these values are first loaded.
 */
object BleUuids {
    val serviceUuid: UUID = UUID.fromString("a069e907-41d5-4a6c-90e2-c29797b44c7f")
    val characteristicUuid: UUID = UUID.fromString("504b3c8e-4376-4645-95fa-c57a75dff6ba")

    /**
     * Bluetooth's standard Client Characteristic Configuration descriptor (0x2902), through which
     * a central turns the characteristic's indications on and off.
     */
    val descriptorUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
