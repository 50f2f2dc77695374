/*
 * Holds one shot's estimate: club, distances, wind, ground data and notes.
 */
package es.ixvevio.golfplayer

import kotlin.math.max

data class FlightEstimate(
    val club: Club?, val distance: Double, val stop: Boolean,
    val reference: Double? = null, val ratio: Double? = null, val playsLike: Double? = null,
    val carry: Double? = null, val total: Double? = null, val elevation: Double? = null,
    val windFactor: Double = 1.0, val notes: List<String> = emptyList(),
    val ground: GroundRollEstimate? = null, val windApplied: Boolean = false
) {
    /**
     * Allows a small tolerance above full usage before counting as over range.
     */
    val overRange get() = ratio != null && ratio > 1.005
    /**
     * Null when either value is missing; never negative.
     */
    val rollout get() = if (carry == null || total == null) null else max(0.0, total - carry)
}
