/*
 * Holds a round's hole, departure and penalty records and derives filtered views from them. Each
 * view is recomputed on every access.
 */
package es.ixvevio.golfplayer

import org.json.JSONObject

data class RoundStatistics(
    val holes: List<HoleStat>,
    val departures: List<DepartureStat>,
    val penalties: List<JSONObject>
) {
    val finished: List<HoleStat>
        get() = holes.filter { it.finished }

    // Finished holes that have a putt count recorded.
    val puttHoles: List<HoleStat>
        get() = finished.filter { it.putts != null }

    val departureDistances: List<Double>
        get() = departures.flatMap { it.distances }
}
