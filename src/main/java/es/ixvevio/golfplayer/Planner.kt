/*
 * Planning helpers that pick intermediate target counts by par, choose the club whose distance is
 * nearest a target, and convert metres and yards.
 */
package es.ixvevio.golfplayer

object Planner {
    fun intermediateCount(par: Int) = if (par >= 5) 2 else if (par == 4) 1 else 0
    fun club(distance: Double, clubs: List<Club>): Club? =
        clubs.filter { it.kind != "putter" && (it.distance ?: 0.0) > 0 }
            .minByOrNull { kotlin.math.abs((it.distance ?: 0.0) - distance) }
    /**
     * Example: 100 m shown in yards is 100 / 0.9144 ≈ 109.4.
     */
    fun shown(meters: Double, unit: String) = meters / if (unit == "yd") 0.9144 else 1.0
    fun meters(value: Double, unit: String) = value * if (unit == "yd") 0.9144 else 1.0
}
