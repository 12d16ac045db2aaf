package advert.filter

/**
 * Holds a set of 16 bit service UUIDs to look for.
 */
internal object AllowedUuids {

    /**
     * All UUIDs to look for.
     */
    val uuids = setOf(
        21332,
        16946,
        16948
    )
}
