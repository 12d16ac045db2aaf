/*
 * Recognises tags by a device-name prefix and decodes magnet, temperature and battery values from
 * their service data and manufacturer data. parse requires a name starting with one of
 * DevicePrefixes.prefixes. It then scans the 0x16 entries before the 0xff entries, so values from
 * the second pass overwrite those from the first. getPayloads and differsFrom use only some of the
 * decoded fields.
 */
package advert.filter

import advert.parse.getDeviceName
import advert.parse.isDifferentByFloatThreshold
import advert.parse.readUint16BE
import advert.parse.readUint16LE
import advert.parse.readUnsignedByte
import app.ble.BleBatteryVoltageIdentifier
import app.ble.BleMagneticSwitchIdentifier
import app.ble.BleTemperatureIdentifier
import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser
import app.tracking.TagPayload

data class ElaInfo(
    val name: String,
    var magnetState: Boolean? = null,
    var magnetCounter: Int? = null,
    var temperature: Float? = null,
    var batteryVoltage: Float? = null,
    var batteryPercentage: Int? = null,
) : TagInfo() {

    /**
     * Magnet counter and battery percentage are decoded but never turned into payloads.
     */
    override fun getPayloads(config: BleConfig): List<TagPayload> {
        val payloads = mutableListOf<TagPayload>()
        magnetState?.let {
            payloads.add(BleMagneticSwitchIdentifier(it))
        }
        temperature?.let {
            payloads.add(BleTemperatureIdentifier(it))
        }
        batteryVoltage?.let {
            payloads.add(BleBatteryVoltageIdentifier(it))
        }
        return payloads
    }

    override val type: String get() = "ElaInfo"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        if (info !is ElaInfo) {
            return true
        }
        // Battery values and the magnet counter are not compared, so a battery change on its own
        // never counts as a change.
        return name != info.name ||
            magnetState != info.magnetState ||
            info.temperature.isDifferentByFloatThreshold(temperature, config.temperatureChangeThreshold)
    }

    companion object : TagParser() {

        override fun parse(address: String, data: Map<Int, List<ByteArray>>, config: BleConfig): ElaInfo? {
            val name = data.getDeviceName() ?: return null

            if (!DevicePrefixes.prefixes.any { name.startsWith(it) }) {
                return null
            }

            var magnetState: Boolean? = null
            var magnetCounter: Int? = null
            var temperature: Float? = null
            var batteryVoltage: Float? = null
            var batteryPercentage: Int? = null

            // Each entry starts with a big-endian 16-bit identifier, and dataLength counts the
            // bytes after it. Unknown identifiers are ignored.
            data[0x16]?.forEach { payload ->
                payload.readUint16BE(0)?.let { uuid ->
                    val dataLength = payload.size - 2
                    when (uuid) {
                        0x062a -> {
                            // The value is little-endian: 0x0007 gives a state of true and a
                            // counter of 3.
                            if (dataLength >= 2) payload.readUint16LE(2)?.let { value ->
                                // Magnet state is bit 0, counter is upper 15 bits
                                magnetState = value and 0x1 != 0
                                magnetCounter = value shr 1
                            }
                        }
                        0x6e2a -> {
                            if (dataLength >= 2) payload.readUint16LE(2)?.let { value ->
                                // Temperature in hundredths of a degree, signed: 0xff9c gives -1.0
                                temperature = value.toShort() / 100f
                            }
                        }
                        0x0f18, 0x192a -> {
                            // The percentage is the single byte after the identifier. Both
                            // identifiers write the same field, so the last one wins.
                            if (dataLength >= 1) batteryPercentage = payload.readUnsignedByte(2)
                        }
                    }
                }
            }

            // Only entries whose first two bytes read big-endian as 0x5707 are used. Byte 2
            // selects the value, which starts at byte 3.
            data[0xff]?.forEach { payload ->
                payload.readUint16BE(0)?.let { companyId ->
                    if (companyId == 0x5707) {
                        payload.readUnsignedByte(2)?.let { subType ->
                            when (subType) {
                                // Millivolts, little-endian: 3000 gives 3.0 volts.
                                0xf2 -> payload.readUint16LE(3)?.let { value -> // mV
                                    batteryVoltage = value / 1000f
                                }
                                0xf1 -> { // %
                                    // This overwrites any percentage taken from the service data,
                                    // since this pass runs second.
                                    batteryPercentage = payload.readUnsignedByte(3)
                                }
                            }
                        }
                    }
                }
            }

            return ElaInfo(
                name = name,
                magnetState = magnetState,
                magnetCounter = magnetCounter,
                temperature = temperature,
                batteryVoltage = batteryVoltage,
                batteryPercentage = batteryPercentage
            )
        }
    }
}
