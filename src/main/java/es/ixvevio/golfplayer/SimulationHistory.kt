package es.ixvevio.golfplayer

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Shot and round records from one read, plus a failure flag.
 */
data class SimulationHistory(
    val shots: List<JSONObject>,
    val rounds: List<JSONObject>,
    val failed: Boolean
)

/**
 * Reads the owner's records of every catalog course, simulated or GPS, from the files that
 * SimulationSession writes (SHA-256 of "owner:course" under simulations/ or gps-rounds/). A record
 * that exists but cannot be read, or is of the other kind, is left out and marks the read failed.
 */
fun readSimulationShots(context: Context, owner: String, cards: List<CourseCard>, simulated: Boolean): SimulationHistory {
    val directory = File(context.filesDir, if (simulated) "simulations" else "gps-rounds")
    val shots = ArrayList<JSONObject>()
    val rounds = ArrayList<JSONObject>()
    var failed = false
    for (card in cards) {
        val name = MessageDigest.getInstance("SHA-256").digest("$owner:${card.id}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = AtomicFile(File(directory, "$name.json"))
        if (!file.baseFile.exists()) continue
        try {
            val state = RoundData.normalize(JSONObject(String(file.readFully(), Charsets.UTF_8)))
            check(state.getString("courseId") == card.id &&
                state.optString("source", "simulated") == if (simulated) "simulated" else "gps")
            for (round in RoundData.rounds(state)) {
                rounds += round
                shots += RoundData.shots(state, round.getString("id"))
            }
        } catch (_: Exception) {
            failed = true
        }
    }
    return SimulationHistory(shots, rounds, failed)
}
