@file:JvmName("FlightAdjustmentsKt")

package es.ixvevio.golfplayer

fun FlightRollOverlay.adjustmentRows(index: Int): List<FlightAdjustmentRow> {
    val suggested = estimate(index)
    val rows = mutableListOf(FlightAdjustmentRow("Sugerido", index, false, suggested, FlightAdjustments.from(suggested, settings)))
    // Only index 1 can add a second row, and only when the chosen club differs from the suggested
    // one.
    if (index == 1) {
        val prepared = estimate(1, true)
        if (prepared?.club != null && prepared.club.id != suggested?.club?.id) rows += FlightAdjustmentRow("Elegido", 1, true, prepared, FlightAdjustments.from(prepared, settings))
    }
    return rows
}
