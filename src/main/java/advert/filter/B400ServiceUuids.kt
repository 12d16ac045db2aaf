/*
 * Service identifiers that let B400Info fall back to 0xffff manufacturer data.
 */
package advert.filter

val b400ServiceUuids = setOf(
    0x5354,
    0x4232,
    0x4234,
)
