package advert.filter

/**
 * Prefixes of device names in the advertisement section of BLE packets.
 */
internal object DevicePrefixes {

    /**
     * Device name prefixes.
     */
    val prefixes = arrayOf(
        "P MAG ",
        "P T ",
        "P T EN ",
        "P TPROBE "
    )
}
