/*
 * A plain location record holding time, position, height, direction, satellites and speed.
 */
package app.model2

data class ImtpLocationModel(
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val height: Double,
    val direction: Int,
    val satellites: Int,
    val speed: Double
)
