/*
 * Penalty events are stored as JSON objects in a round's "penalties" array. The read helpers
 * filter that array by hole or by shot id to total strokes, find a shot's ball incident, build a
 * change fingerprint and number strokes. save and remove edit a copy of the session and call
 * commit only after every check has passed, so a failed require or error leaves the session
 * unchanged. Each write also sets the affected holes and the round to pending review and drops
 * their earlier score and stat reviews.
 */
package es.ixvevio.golfplayer

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object PenaltyData {
    /**
     * save accepts only these kinds, and every kind except "infraction" is a ball incident tied to
     * one shot.
     */
    val kinds = listOf("ob", "water", "lost", "infraction")
    @JvmStatic
    fun all(round: JSONObject?): List<JSONObject> = ScorecardData.objects(round?.optJSONArray("penalties"))
    @JvmStatic
    fun total(round: JSONObject?, hole: Int): Int = all(round).filter { it.optInt("hole") == hole }.sumOf { it.optInt("strokes") }
    @JvmStatic
    fun incident(round: JSONObject?, shotId: String): JSONObject? = all(round).lastOrNull {
        it.optString("shotId") == shotId && it.optString("kind") != "infraction"
    }
    @JvmStatic
    fun label(kind: String): String = when (kind) {
        "ob" -> "Fuera de límites"
        "water" -> "Área de penalización"
        "lost" -> "Bola perdida"
        else -> "Infracción"
    }

    /**
     * Joins id, kind, strokes, shot id and update time of each penalty on the hole, in stored
     * order, so any edit, addition or removal on that hole changes the string.
     */
    @JvmStatic
    fun fingerprint(round: JSONObject?, hole: Int): String =
        all(round).filter { it.optInt("hole") == hole }
            .joinToString("|") { "${it.optString("id")}:${it.optString("kind")}:${it.optInt("strokes")}:${it.optString("shotId")}:${it.optString("updatedAt")}" }

    // Stroke number of a shot: its position in the hole plus penalty strokes of earlier shots.
    @JvmStatic
    fun number(round: JSONObject?, shots: List<JSONObject>, shot: JSONObject): Int {
        val hole = shot.optInt("hole")
        val holeShots = shots.filter { it.optInt("hole") == hole }
        // An unknown shot gives index -1, so take(0) finds no earlier shots and the result is 0.
        // Example: the third shot (index 2) after a 1-stroke penalty on the first shot gives 2 + 1
        // + 1 = 4.
        val index = holeShots.indexOfFirst { it.optString("id") == shot.optString("id") }
        val earlier = holeShots.take(maxOf(index, 0)).map { it.optString("id") }.toSet()
        return index + 1 + all(round)
            .filter { it.optInt("hole") == hole && it.optString("shotId") in earlier }
            .sumOf { it.optInt("strokes") }
    }

    @JvmStatic
    fun save(
        session: SimulationSession,
        roundId: String,
        eventId: String?,
        hole: Int,
        shotId: String?,
        kind: String,
        strokes: Int,
        reason: String,
        point: DoubleArray?,
        now: Long
    ): String {
        // Strokes must be 1 or 2, and an infraction also needs a non-blank reason.
        require(kind in kinds && strokes in 1..2) { "Elige el motivo y uno o dos golpes de penalidad." }
        require(kind != "infraction" || reason.isNotBlank()) { "Indica brevemente la infracción." }
        val snapshot = session.copy()
        val round = RoundData.rounds(snapshot).firstOrNull { it.optString("id") == roundId }
            ?: error("No se encuentra la partida.")
        require(round.optString("status") != "legacy") { "Estos registros no tienen una partida definida." }
        val holeObject = RoundData.hole(round, hole) ?: error("Ese hoyo no tiene golpes registrados.")
        val shots = RoundData.shots(snapshot, roundId)
        val shot = shots.firstOrNull { it.optString("id") == shotId && it.optInt("hole") == hole }
        // A ball incident must name a shot on this hole. An infraction may have no shot, but a
        // given shotId must still match a shot on the hole.
        if (kind != "infraction") require(shot != null) { "Elige el golpe que recibió la penalidad." }
        require(shotId.isNullOrEmpty() || shot != null) { "El golpe no pertenece a ese hoyo." }
        // A null point means the location is unknown and is allowed.
        require(point == null || (CourseMath.valid(point) && session.course.contains(point))) {
            "Marca una posición dentro del mapa o deja la ubicación desconocida."
        }
        val events = all(round).toMutableList()
        // When editing, the event must still exist in the round.
        val existing = eventId?.let { id ->
            events.firstOrNull { it.optString("id") == id } ?: error("La penalidad ya no está disponible.")
        }
        // A shot may carry at most one ball incident. The event being edited is excluded, so
        // re-saving it passes.
        require(kind == "infraction" ||
            events.none { it.optString("id") != eventId && it.optString("shotId") == shotId && it.optString("kind") != "infraction" }) {
            "Ese golpe ya tiene una incidencia de bola. Edita la existente."
        }
        val id = eventId ?: UUID.randomUUID().toString()
        val event = JSONObject().put("id", id).put("hole", hole).put("kind", kind)
            .put("strokes", strokes).put("reason", reason.trim().take(160))
            .put("createdAt", existing?.optLong("createdAt") ?: now).put("updatedAt", now)
        if (shot != null) event.put("shotId", shotId)
        if (kind != "infraction" && point != null) {
            event.put("incident", JSONArray(point)).put("incidentSurface", ShotProgress.surface(session.course, point))
                .put("locationQuality", "approximate")
        }
        // An edited event is removed and appended, so it moves to the end of the list, which
        // changes fingerprint order and which entry incident returns.
        existing?.let { events.remove(it) }
        events.add(event)
        round.put("penalties", JSONArray(events))
        // An open shot that receives a ball incident is closed, with its arrival left unmeasured.
        if (kind != "infraction" && shot != null && ShotProgress.open(shot)) {
            shot.put("closedAt", now).put("closedBy", "penalty").put("arrivalStatus", "unmeasured")
        }
        holeObject.remove("scoreReview")
        holeObject.remove("statReview")
        holeObject.put("reviewStatus", "pending")
        // If the edit moved the event to another hole, the old hole is reset for review as well.
        if (existing != null && existing.optInt("hole") != hole) {
            RoundData.hole(round, existing.optInt("hole"))?.let {
                it.remove("scoreReview")
                it.remove("statReview")
                it.put("reviewStatus", "pending")
            }
        }
        round.put("reviewStatus", "pending")
        session.commit(snapshot)
        return id
    }

    @JvmStatic
    fun remove(session: SimulationSession, roundId: String, id: String) {
        val snapshot = session.copy()
        val round = RoundData.rounds(snapshot).firstOrNull { it.optString("id") == roundId }
            ?: error("No se encuentra la partida.")
        // An unknown id returns without committing anything.
        val existing = all(round).firstOrNull { it.optString("id") == id } ?: return
        round.put("penalties", JSONArray(all(round).filterNot { it.optString("id") == id }))
        RoundData.hole(round, existing.optInt("hole"))?.let {
            it.remove("scoreReview")
            it.remove("statReview")
            it.put("reviewStatus", "pending")
        }
        round.put("reviewStatus", "pending")
        session.commit(snapshot)
    }
}
