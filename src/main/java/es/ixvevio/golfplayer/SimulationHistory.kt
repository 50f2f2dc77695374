package es.ixvevio.golfplayer

import org.json.JSONObject

/**
 * Shot and round records from one read, plus a failure flag.
 */
data class SimulationHistory(
    val shots: List<JSONObject>,
    val rounds: List<JSONObject>,
    val failed: Boolean
)
