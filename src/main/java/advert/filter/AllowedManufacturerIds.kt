package advert.filter

/**
 * Holds a list of manufacturer specific ids to look for.
 * They need to match the first two bytes of the scanned manufacturer specific data.
 */
internal object AllowedManufacturerIds {

    /**
     * Only the low 16 bits count: byte 0 must equal the high byte.
     */
    val ids = arrayOf(
        22279,
        43015
    )
}
