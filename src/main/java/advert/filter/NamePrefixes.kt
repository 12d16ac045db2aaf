package advert.filter

/**
 * Holds the prefixes of device names that [NamePrefixInfo] looks for
 * in the advertisement section of BLE packets.
 */
internal object NamePrefixes {

    /**
     * All device name prefixes to look for.
     */
    val prefixes = arrayOf(
        "A ID ",
        "P MAG ",
        "P T ",
        "P T EN ",
        "P TPROBE ",
        "L ID ",
        "S ID "
    )
}
