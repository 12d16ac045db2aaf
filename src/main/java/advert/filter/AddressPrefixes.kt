/*
 * Address prefixes that AddressPrefixInfo.parse matches with a case-sensitive startsWith.
 */
package advert.filter

val addressPrefixes = arrayOf(
    "00:07:80",
    "AC:23:3F:2F",
    "DD:33:0A:02",
)
