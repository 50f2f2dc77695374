/*
 * Edits one recorded shot's club, start or end on a copy of the session state and commits the copy
 * only after every check and write has passed. Shots on a hole are chained by nextShotId, so one
 * shot's end is the next shot's start. save finds both neighbours before writing anything, then
 * moves the linked point on the neighbour too, or cuts the link. writeStart and writeEnd recompute
 * what depends on the point. Every touched shot goes through audit first, and the edited hole and
 * round are set back to pending review.
 */
package es.ixvevio.golfplayer

import org.json.JSONArray
import org.json.JSONObject

object ShotEdits {
    val holes = (1..18).toList()
    fun point(shot: JSONObject, key: String) = RoundStatisticsData.point(shot, key)

    /**
     * The earlier shot on the same hole whose nextShotId names this shot, has an end and has no
     * penalty incident recorded; its end is where this shot starts.
     */
    fun linkedPrevious(round: JSONObject, shots: List<JSONObject>, shot: JSONObject) =
        shots.firstOrNull { it.optInt("hole") == shot.optInt("hole") &&
            it.optString("nextShotId") == shot.optString("id") && it.has("end") &&
            PenaltyData.incident(round, it.optString("id")) == null
        }

    /**
     * Only a shot with an end and no penalty incident of its own links forward, to the shot on the
     * same hole whose id equals its nextShotId.
     */
    fun linkedNext(round: JSONObject, shots: List<JSONObject>, shot: JSONObject): JSONObject? =
        if (PenaltyData.incident(round, shot.optString("id")) == null && shot.has("end"))
            shots.firstOrNull { it.optInt("hole") == shot.optInt("hole") &&
                it.optString("id") == shot.optString("nextShotId") }
        else null

    private fun audit(shot: JSONObject, now: Long) {
        // Keeps only the first snapshot, so later edits never overwrite the pre-edit record; it is
        // taken before the key is added, so it does not contain itself.
        if (!shot.has("originalRecord"))
            shot.put("originalRecord", JSONObject(shot.toString()))
        shot.put("editedAt", now)
    }

    /**
     * Moves a shot's start and recomputes everything derived from it: surface, revision, own-green
     * flag, distance to the existing end and the provisional arrival measurement.
     */
    private fun writeStart(session: SimulationSession, shot: JSONObject, reference: DoubleArray, now: Long) {
        audit(shot, now)
        shot.put("start", JSONArray(reference))
            .put("startSurface", ShotProgress.surface(session.course, reference))
            .put("startRevision", session.revision)
            .put("startLocationQuality", "manual")
            .put("startEditedAt", now)
        // The old accuracy and green flag belong to the previous point and would be stale.
        shot.remove("startAccuracyMeters")
        shot.remove("startOnOwnGreen")
        // The green flag is written back only when the course has a green for this hole; otherwise
        // the key stays absent.
        session.course.green(shot.optInt("hole"))?.let {
            // True only when the surface at the point is green and the point lies inside this
            // hole's own green area, not another hole's green.
            shot.put("startOnOwnGreen", shot.getJSONObject("startSurface").optString("type") == "green" &&
                session.course.inArea("green", shot.optInt("hole"), reference))
        }
        // A shot without an end keeps no distance update.
        point(shot, "end")?.let { shot.put("distanceMeters", CourseMath.distance(reference, it)) }
        // The provisional arrival is measured again from the new start, and removed if the
        // measurement gives nothing; it keeps its own observation time when it has one.
        shot.optJSONObject("provisionalArrival")?.let { provisional ->
            point(provisional, "end")?.let { arrival ->
                ShotProgress.measurement(session.course, session.revision, shot, arrival,
                    provisional.optLong("observedAt", now))
                    ?.let { shot.put("provisionalArrival", it) }
                    ?: shot.remove("provisionalArrival")
            }
        }
    }

    /**
     * Moves a shot's end: clears every end-derived and closing field, then lets
     * ShotProgress.confirm rebuild them for the new point.
     */
    private fun writeEnd(
        session: SimulationSession, shot: JSONObject, reference: DoubleArray,
        nextShotId: String, now: Long
    ) {
        audit(shot, now)
        // Keeps the time the shot originally ended rather than the edit time.
        val observed = shot.optLong("endedAt", now)
        listOf("endOnOwnGreen", "endOnOwnFairway", "endAccuracyMeters", "endReference", "holedOut",
            "closedAt", "arrivalStatus").forEach(shot::remove)
        // With a next shot id the closure is recorded as "next-shot"; with an empty id it is
        // "edited".
        ShotProgress.confirm(
            session.course, session.revision, shot, reference, observed,
            if (nextShotId.isEmpty()) "edited" else "next-shot", nextShotId)
        // Written after confirm, so these are the last values set for the end.
        shot.put("endLocationQuality", "manual").put("endEditedAt", now)
    }

    /**
     * Any failed require or check throws before commit, so the session state stays untouched; all
     * writes go to the copy.
     */
    fun save(
        session: SimulationSession,
        roundId: String,
        shotId: String,
        club: Club? = null,
        start: DoubleArray? = null,
        end: DoubleArray? = null,
        linkStart: Boolean = true,
        linkEnd: Boolean = true,
        now: Long = System.currentTimeMillis()
    ) {
        require(club != null || start != null || end != null) { "No hay cambios que guardar." }
        // Every point that is given must be valid and inside the course map.
        require((listOfNotNull(start) + listOfNotNull(end)).all { CourseMath.valid(it) && session.course.contains(it) }) {
            "Elige un punto dentro del mapa del campo."
        }
        club?.let {
            // The club needs a non-blank id and name and one of the five listed kinds.
            require(it.id.isNotBlank() && it.name.isNotBlank() &&
                it.kind in listOf("wood", "hybrid", "iron", "wedge", "putter")) { "Elige un palo válido." }
        }
        val working = session.copy()
        val rounds = RoundData.rounds(working)
        val round = rounds.firstOrNull { it.optString("id") == roundId }
        val currentRound = checkNotNull(round) { "No se encuentra esta partida." }
        require(currentRound.optString("status") != "legacy") {
            "Estos registros antiguos no tienen una partida definida."
        }
        val shots = RoundData.shots(working, roundId)!!
        val shot = shots.firstOrNull { it.optString("id") == shotId }
        val currentShot = checkNotNull(shot) { "No se encuentra el golpe en esta partida." }
        val hole = RoundData.hole(currentRound, currentShot.optInt("hole"))
        val currentHole = checkNotNull(hole) { "No se encuentra el hoyo." }
        // Both links are read before any write, because writeEnd and the unlinking below change
        // nextShotId and the end they depend on.
        val previous = linkedPrevious(currentRound, shots, currentShot)
        val next = linkedNext(currentRound, shots, currentShot)
        // An end can't be moved by hand while this shot has a penalty incident.
        require(end == null || PenaltyData.incident(currentRound, shotId) == null) {
            "Corrige la caída aproximada desde la penalidad de este golpe."
        }
        // Audited before the club is written, so the stored original keeps the old club.
        audit(currentShot, now)
        club?.let {
            currentShot.put("clubId", it.id).put("clubName", it.name).put("clubKind", it.kind)
        }
        start?.let {
            writeStart(session, currentShot, it, now)
            previous?.let { note ->
                if (linkStart) writeEnd(session, note, it, shotId, now)
                else {
                    audit(note, now)
                    note.remove("nextShotId")
                    if (note.optString("closedBy") == "next-shot") note.put("closedBy", "edited")
                }
            }
        }
        end?.let {
            // With linkEnd and a next shot, the end closes on that shot and its start moves to the
            // same point; otherwise an empty id makes the closure "edited".
            writeEnd(session, currentShot, it, if (linkEnd) next?.optString("id").orEmpty() else "", now)
            if (linkEnd) next?.let { note -> writeStart(session, note, it, now) }
        }
        // Any review already saved for the hole no longer matches the edited shots, so it is
        // dropped and the hole and round wait for review again.
        currentHole.remove("scoreReview")
        currentHole.remove("statReview")
        currentHole.put("reviewStatus", "pending")
        currentRound.put("reviewStatus", "pending").put("editedAt", now)
        session.commit(working)
    }
}
