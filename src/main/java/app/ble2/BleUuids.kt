package app.ble2

import java.util.UUID

/**
 * UUID.fromString throws on a malformed string when these values are first loaded.
 */
val serviceUuid: UUID = UUID.fromString("a069e907-41d5-4a6c-90e2-c29797b44c7f")
val characteristicUuid: UUID = UUID.fromString("504b3c8e-4376-4645-95fa-c57a75dff6ba")
