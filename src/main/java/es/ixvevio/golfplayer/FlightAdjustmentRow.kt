/*
 * Pairs one shot's flight estimate with its computed adjustments for display as a labelled row.
 */
package es.ixvevio.golfplayer

data class FlightAdjustmentRow(
    val label: String,
    val index: Int,
    val prepared: Boolean,
    val estimate: FlightEstimate?,
    val adjustments: FlightAdjustments
)
