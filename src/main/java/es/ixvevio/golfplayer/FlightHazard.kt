/*
 * Holds a named hazard with a required value and a margin.
 */
package es.ixvevio.golfplayer

data class FlightHazard(
    val name: String,
    val required: Double,
    val margin: Double
)
