/*
 * Decodes sensor readings from a tag's manufacturer data into temperature, light and battery
 * fields, turns them into payloads and decides whether a new reading counts as a change. parse
 * picks the payload and splits it with parseTypeMap into entries keyed by block type. Three
 * private helpers each read one block type. getPayloads and differsFrom both use
 * config.b400LightSensorThreshold, so the reported light switch and the change test stay in step.
 */
package advert.filter

import advert.parse.getManufacturerData
import advert.parse.hasAllowedUuid
import advert.parse.isDifferentByFloatThreshold
import advert.parse.isNotApproximatelyEqual
import advert.parse.parseTypeMap
import advert.parse.readUint16BE
import advert.parse.readUnsignedByte
import advert.parse.readUuid16
import advert.parse.readInt32BE
import app.ble.BleAmbientLightSensorIdentifier
import app.ble.BleAmbientLightSwitchIdentifier
import app.ble.BleBatteryStatusIdentifier
import app.ble.BleBatteryVoltageIdentifier
import app.ble.BleTemperatureIdentifier
import app.config2.BleConfig
import app.tracking.TagInfo
import app.tracking.TagParser
import app.tracking.TagPayload

data class B400Info(
    var temperature: Float? = null,
    var temperatureShortened: Float? = null,
    var ambientLightSensor: Int? = null,
    var batteryVoltage: Float? = null,
    var batteryStatus: Int? = null,
) : TagInfo() {

    override fun getPayloads(config: BleConfig): List<TagPayload> {
        val payloads = mutableListOf<TagPayload>()
        batteryStatus?.let {
            payloads.add(BleBatteryStatusIdentifier(it))
        }
        batteryVoltage?.let {
            payloads.add(BleBatteryVoltageIdentifier(it))
        }
        // The full-precision temperature wins, and the shortened one is only sent when the first
        // is missing, so at most one temperature payload goes out.
        val currentTemperature = temperature
        val currentTemperatureShortened = temperatureShortened
        if (currentTemperature != null) {
            payloads.add(BleTemperatureIdentifier(currentTemperature))
        } else if (currentTemperatureShortened != null) {
            payloads.add(BleTemperatureIdentifier(currentTemperatureShortened))
        }
        ambientLightSensor?.let {
            payloads.add(BleAmbientLightSensorIdentifier(it))
            // The test is strictly greater: with threshold 100, a level of 100 reads as off and
            // 101 as on.
            val isOn = it > config.b400LightSensorThreshold
            payloads.add(BleAmbientLightSwitchIdentifier(isOn))
        }
        return payloads
    }

    override val type: String get() = "B400Info"

    override fun differsFrom(info: TagInfo, config: BleConfig): Boolean {
        if (info !is B400Info) {
            return true
        }
        // Integer division puts light levels into buckets the width of the threshold, so only
        // crossing a bucket boundary counts. With threshold 100, 250 and 299 both give 2, while
        // 199 and 200 differ. A null level gives a null bucket, so a level appearing or vanishing
        // counts as a change.
        val oldLight = info.ambientLightSensor?.div(config.b400LightSensorThreshold)
        val newLight = ambientLightSensor?.div(config.b400LightSensorThreshold)
        // Battery status must match exactly, voltage must be approximately equal, and each
        // temperature must stay within config.temperatureChangeThreshold. Failing any one of these
        // reports a change.
        return !(batteryStatus == info.batteryStatus &&
            !batteryVoltage.isNotApproximatelyEqual(info.batteryVoltage) &&
            !temperature.isDifferentByFloatThreshold(info.temperature, config.temperatureChangeThreshold) &&
            !temperatureShortened.isDifferentByFloatThreshold(info.temperatureShortened, config.temperatureChangeThreshold) &&
            newLight == oldLight)
    }

    companion object : TagParser() {

        private fun parseTemperatureBlock(map: Map<Int, List<ByteArray>>): Pair<Float?, Float?> {
            var temperature: Float? = null
            var temperatureShortened: Float? = null
            // Each entry starts with a subtype byte, and its value begins at offset 1. Unknown
            // subtypes are skipped, and a later entry of the same subtype overwrites an earlier
            // one.
            map[0x02]?.forEach {
                when (it.readUnsignedByte(0)) {
                    0x01 -> it.readInt32BE(1)?.let { value ->
                        temperature = Float.fromBits(value.toInt()) // raw IEEE 754 float bits
                    }
                    // The value is in hundredths, so 2150 gives 21.5.
                    0x04 -> it.readUuid16(1)?.let { value ->
                        temperatureShortened = value / 100f
                    }
                }
            }
            return Pair(temperature, temperatureShortened)
        }

        private fun parseLightBlock(map: Map<Int, List<ByteArray>>): Int? {
            var ambientLightSensor: Int? = null
            // Only subtype 0x01 is read, as a big-endian 16-bit level, and the last such entry
            // wins.
            map[0x01]?.forEach {
                when (it.readUnsignedByte(0)) {
                    0x01 -> {
                        // Ambient light level
                        it.readUint16BE(1)?.let { value -> ambientLightSensor = value }
                    }
                }
            }
            return ambientLightSensor
        }

        private fun parseBatteryBlock(map: Map<Int, List<ByteArray>>): Pair<Float?, Int?> {
            var batteryVoltage: Float? = null
            var batteryStatus: Int? = null
            map[0x51]?.forEach {
                when (it.readUnsignedByte(0)) {
                    // Voltage arrives in tenths of a volt, so a byte of 33 gives 3.3.
                    0x01 -> it.readUnsignedByte(1)?.let { value ->
                        // Battery voltage
                        batteryVoltage = value / 10f
                    }
                    0x02 -> it.readUnsignedByte(1)?.let { value ->
                        // Battery level/status
                        batteryStatus = value
                    }
                }
            }
            return Pair(batteryVoltage, batteryStatus)
        }

        /**
         * The 0xa807 manufacturer entry is tried first. The 0xffff entry is used only when that
         * entry is absent and one of b400ServiceUuids is advertised.
         */
        override fun parse(address: String, data: Map<Int, List<ByteArray>>, config: BleConfig): TagInfo? {
            val payload =
                data.getManufacturerData(0xa807)
                    ?: if (data.hasAllowedUuid(b400ServiceUuids)) {
                        data.getManufacturerData(0xffff)
                    } else null
            payload ?: return null
            val map = payload.parseTypeMap(2)
            val (temperature, temperatureShortened) = parseTemperatureBlock(map)
            val ambientLightSensor = parseLightBlock(map)
            val (batteryVoltage, batteryStatus) = parseBatteryBlock(map)
            // Once a payload is found, an info is always returned, even when no block matched and
            // every field is null.
            return B400Info(
                temperature = temperature,
                temperatureShortened = temperatureShortened,
                ambientLightSensor = ambientLightSensor,
                batteryVoltage = batteryVoltage,
                batteryStatus = batteryStatus,
            )
        }
    }
}
