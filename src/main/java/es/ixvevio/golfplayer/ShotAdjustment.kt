/*
 * Shows an adjustment in the given unit: rounded, signed + or −, unsigned when it rounds to zero,
 * and — when absent or non-finite.
 */
package es.ixvevio.golfplayer

data class ShotAdjustment(
    val label: String,
    val metres: Double?,
    val explanation: String
) {
    fun value(unit: String): String =
        metres?.takeIf(Double::isFinite)?.let { value ->
            val shown = Math.round(Planner.shown(Math.abs(value), unit))
            (if (shown == 0L) "" else if (value > 0) "+" else "−") + "$shown $unit"
        } ?: "—"
}
