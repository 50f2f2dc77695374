package es.ixvevio.golfplayer

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/** Relación entre la distancia que hay que cubrir y la del palo elegido. */
data class ClubEffort(val club: Club?, val ratio: Double?) {
    /**
     * Example: ratio 0.954 gives 95.
     */
    val percent: Int? get() = ratio?.let { (it * 100).roundToInt() }

    val description: String
        get() = when (percent ?: return "—") {
            in Int.MIN_VALUE..79 -> "Muy suave"
            in 80..90 -> "Suave"
            in 91..97 -> "Un poco suave"
            in 98..100 -> "Normal"
            in 101..110 -> "Fuerte"
            else -> "Fuera de alcance"
        }

    /**
     * Maps ratio 0.8 to 0, 0.9 to 0.5 and 1.0 to 1, clamped to that range.
     */
    val progress: Float? get() = ratio?.let { ((it - 0.8) / 0.2).coerceIn(0.0, 1.0).toFloat() }
    /**
     * Over 100% already counts, including the "Fuerte" band. A null percent is false.
     */
    val overRange: Boolean get() = (percent ?: 0) > 100
    val ink: Color get() = if (overRange) Color(0xFFA448DB) else effortInk(ratio ?: 0.0)

    /**
     * A suggestion with no club also counts as different.
     */
    fun differsFrom(suggestion: ClubEffort) = club != null && club.id != suggestion.club?.id

    companion object {
        fun read(map: PlannerMapView): ClubEffort {
            if (map.flight.enabled()) {
                val estimate = map.flight.estimate(map.selected, false)
                return ClubEffort(estimate?.club, estimate?.ratio)
            }
            val destination = map.readoutDestination()
            // Distance is measured only once measurements are ready. Otherwise it is null.
            val distance = destination?.takeIf { map.measurements.ready() }
                ?.let { CourseMath.distance(map.measurements.origin(), it) }
            return forClub(map.readoutClub(), distance)
        }

        @JvmStatic
        fun prepared(map: PlannerMapView): ClubEffort {
            if (map.flight.enabled()) {
                val estimate = map.flight.estimate(1, true)
                return ClubEffort(estimate?.club, estimate?.ratio)
            }
            val club = map.simulation.preparedClub
            // Starts from the simulated position when simulating, otherwise the first plan point.
            // Either endpoint being invalid gives a null distance.
            val from = if (map.simulation.enabled) map.simulation.position else map.plan.getOrNull(0)
            val to = map.plan.getOrNull(1)
            val distance = if (CourseMath.valid(from) && CourseMath.valid(to)) CourseMath.distance(from!!, to!!) else null
            return forClub(club, distance)
        }

        /**
         * Ratio is null for putters, a non-positive or missing club distance, or a missing or
         * negative distance. Example: 135 m with a 150 m club gives 0.9, "Suave".
         */
        fun forClub(club: Club?, distance: Double?) = ClubEffort(
            club,
            club?.distance?.takeIf { it.isFinite() && it > 0 && club.kind != "putter" }
                ?.let { if (distance != null && distance.isFinite() && distance >= 0) distance / it else null },
        )
    }
}
