/*
 * Derives per-hole golf statistics (green in regulation, fairway, putts, scrambling, sand
 * scrambling, penalties and approach distance to the flag) and per-club tee usage from a round's
 * JSON shots, penalties and scorecard. calculate groups shots by hole, takes gross and par from
 * the scorecard, infers each statistic automatically, and lets a saved statReview override it. The
 * override counts only while its fingerprint still matches the hole's shots and penalties. review
 * writes or removes that statReview on a session copy and commits it, so any later change to the
 * hole's shots or penalties drops the correction. ownSurface decides whether a shot starts or ends
 * on the hole's own green or fairway.
 */
package es.ixvevio.golfplayer

import org.json.JSONException
import org.json.JSONObject

/**
 * Contadores interpretados por hoyo y por partida. No tienen una tabla propia:
 * se recalculan a partir de los golpes y penalizaciones. Putts, GIR y calle
 * pueden especializar los datos mediables con una revisión solo para ese hoyo.
 */
object RoundStatisticsData {
    fun calculate(
        config: JSONObject,
        round: JSONObject,
        shots: List<JSONObject>
    ): RoundStatistics {
        val card = ScorecardData.card(config, round, shots)
        // The sorted map gives holes in ascending order, and the first shot of each group is
        // treated as that hole's tee shot.
        val byHole = shots
            .groupBy { it.optInt("hole") }
            .toSortedMap()
        // Tee shots are grouped by clubId, with name and kind taken from the group's first shot
        // and kind defaulting to "iron". Distances skip penalised, unfinished or unmeasured shots.
        // Clubs are ordered by uses descending, then by name.
        val departures = byHole.values
            .mapNotNull { it.firstOrNull() }
            .groupBy { it.optString("clubId") }
            .map { (clubId, clubShots) ->
                val first = clubShots.first()
                DepartureStat(
                    clubId,
                    first.optString("clubName"),
                    first.optString("clubKind", "iron"),
                    clubShots.size,
                    clubShots.mapNotNull { distance(it, round) }
                )
            }
            .sortedWith(compareByDescending<DepartureStat> { it.uses }.thenBy { it.name })
        val holes = byHole.map { (number, holeShots) ->
            val hole = RoundData.hole(round, number)
            val cardHole = card.holes.firstOrNull { it.number == number }
            // The scorecard par wins; otherwise the hole's own par is read through
            // ScorecardData.integer with the range 3..6.
            val par = cardHole?.par ?: ScorecardData.integer(hole?.opt("par"), 3..6)
            val complete = hole?.optString("status") == "completed" || cardHole?.reviewed == true
            val gross = cardHole?.gross
            val penalties = PenaltyData.total(round, number)
            // True when the card has no gross or it equals shots plus penalties: 4 shots and 1
            // penalty against gross 5 gives true, while gross 6 means the count was edited, which
            // disables automatic GIR and putts.
            val automaticCount = gross == null || gross == holeShots.size + penalties
            val review = hole?.optJSONObject("statReview")
            val savedFingerprint = review?.optString("fingerprint")
            // A review saved before the hole's shots or penalties changed has a different
            // fingerprint and is ignored entirely.
            val valid = review != null && savedFingerprint == fingerprint(round, shots, number)
            val validReview = if (valid) review else null
            // A reviewed value wins only when its key is present and not JSON null; otherwise the
            // automatic value, possibly null, is kept.
            fun reviewed(key: String, automatic: Boolean?): Boolean? = when {
                validReview == null || !validReview.has(key) || validReview.isNull(key) -> automatic
                else -> validReview.optBoolean(key)
            }
            // For each shot, false if it has a penalty incident, the own-green test on its end if
            // it has one, and null (unknown) when it never ended.
            val shotOnOwn = holeShots.map { shot ->
                val shotId = shot.optString("id")
                when {
                    PenaltyData.incident(round, shotId) != null -> false
                    shot.has("end") -> ownSurface(shot, false, "green", number)
                    else -> null
                }
            }
            val greenFromIndex = shotOnOwn.indexOf(true)
            // Stroke count at which the green was first reached: PenaltyData.number for that shot
            // plus the strokes of penalties linked to its id.
            val greenPenalty = if (greenFromIndex < 0) null else PenaltyData.number(
                round,
                holeShots,
                holeShots[greenFromIndex]
            ) + PenaltyData.all(round).filter {
                it.optString("shotId") == holeShots[greenFromIndex].optString("id")
            }.sumOf { it.optInt("strokes") }
            // Regulation strokes to the green, e.g. par 4 gives 2 and par 5 gives 3.
            val shotsToGreen = par?.minus(2)
            // Una penalización del hoyo sin golpe asociado deja el GIR sin dato.
            val strictGir = shotsToGreen != null &&
                PenaltyData.all(round).none { it.optInt("hole") == number && it.optString("shotId").isBlank() }
            val greenReached = strictGir && greenPenalty != null && shotsToGreen != null &&
                greenPenalty <= shotsToGreen
            // A miss needs at least one shot numbered within regulation, every such shot known to
            // end off the own green, and evidence the hole went past regulation. That evidence is
            // a shot numbered at or beyond the limit, a later green arrival or a holed last shot.
            val greenFailed = strictGir && shotsToGreen != null &&
                holeShots.indices.filter { PenaltyData.number(round, holeShots, holeShots[it]) <= shotsToGreen }
                    .isNotEmpty() &&
                holeShots.indices.filter { PenaltyData.number(round, holeShots, holeShots[it]) <= shotsToGreen }
                    .all { shotOnOwn[it] == false } &&
                (holeShots.any { PenaltyData.number(round, holeShots, it) >= shotsToGreen } ||
                    greenPenalty != null ||
                    holeShots.last().optBoolean("holedOut"))
            // When neither reached nor failed can be proven, GIR stays null rather than false.
            val girAutomatic = when {
                !automaticCount -> null
                strictGir && greenReached -> true
                strictGir && greenFailed -> false
                else -> null
            }
            val gir = reviewed("gir", girAutomatic)
            val fairwayShot = holeShots.firstOrNull()
            val fairwayEvent = fairwayShot?.let { shot ->
                when {
                    PenaltyData.incident(round, shot.optString("id")) != null -> false
                    shot.has("end") -> ownSurface(
                        shot,
                        false,
                        "fairway",
                        number
                    )
                    else -> null
                }
            }
            // Par 3 or unknown par yields no fairway value, even if a review supplies one.
            val fairway = if (par == null || par == 3) {
                null
            } else {
                reviewed("fairway", fairwayEvent)
            }
            val greenStarts = holeShots.map { ownSurface(it, true, "green", number) }
            val greenStartCount = greenStarts.count { it == true }
            val holedAtGreen = holeShots.last().optBoolean("holedOut") ||
                    cardHole?.reviewed == true
            // Incomplete holes never get putts. Otherwise a reviewed count in 0..99 wins. Failing
            // that, putts are the shots starting on the own green, but only when every start is
            // known, the count is automatic, the hole was holed or reviewed, and not picked up.
            val putts = when {
                !complete -> null
                else -> ScorecardData.integer(
                    validReview?.opt("putts"),
                    0..99
                ) ?: greenStarts
                    .takeIf { items -> items.all { it != null } }
                    ?.takeIf { automaticCount && holedAtGreen && cardHole?.pickedUp != true }
                    ?.let { greenStartCount }
            }
            // Scrambling applies only to completed holes with GIR explicitly missed: par or better
            // counts as a save.
            val scrambling = when {
                !complete || gir != false || par == null || gross == null -> null
                else -> gross <= par
            }
            // Par 4 with a bunker shot numbered 3 (more than 2) marks a sand miss; bunker shots
            // within regulation do not.
            val girMissedWithSand = when {
                gir != false || par == null -> false
                else -> holeShots.any { shot ->
                    shot.optJSONObject(
                        "startSurface"
                    )?.optString("type") == "bunker" &&
                            PenaltyData.number(
                                round,
                                holeShots,
                                shot
                            ) > par - 2
                }
            }
            val sandScrambling = when {
                !complete || !girMissedWithSand || gross == null ||
                        par == null -> null
                else -> gross <= par
            }
            // Distance from the start of the first shot played from the own green to the flag
            // position recorded for that shot, or null if either point is invalid.
            val greenFlight = holeShots.firstOrNull { shot ->
                ownSurface(
                    shot,
                    true,
                    "green",
                    number
                ) == true
            }?.let { shot ->
                val start = point(shot, "start")
                val flag = point(shot, "flagAtShot")
                if (start != null && flag != null) CourseMath.distance(start, flag) else null
            }
            // The fifth argument is true unless the scorecard hole is marked reviewed.
            HoleStat(
                number,
                par,
                gross,
                complete,
                cardHole?.reviewed != true,
                gir,
                fairway,
                putts,
                scrambling,
                sandScrambling,
                penalties,
                greenFlight
            )
        }
        return RoundStatistics(holes, departures, PenaltyData.all(round))
    }

    /**
     * Validates the request against the current scorecard and penalties, then stores or clears the
     * hole's manual statistics review. It throws on a missing round, hole or scorecard, a hole
     * still being played, or an invalid putt count.
     */
    @Throws(JSONException::class)
    fun review(
        session: SimulationSession,
        roundId: String,
        hole: Int,
        putts: Int?,
        gir: Boolean?,
        fairway: Boolean?,
        reset: Boolean
    ) {
        // All edits go to a copy, so any failure before commit leaves the session unchanged.
        val updated = session.copy()
        val rounds = RoundData.rounds(updated)
        val round = rounds.firstOrNull { it.optString("id") == roundId }
            ?: error("No se encuentra la partida.")
        val current = RoundData.hole(round, hole) ?: error("No se encuentra el hoyo.")
        require(current.optString("status") != "playing") {
            "Termina el hoyo antes de revisar las estadísticas."
        }
        val allShots = RoundData.shots(updated, roundId)
        val config = round.optJSONObject("scorecard")
            ?: error("Abre primero la tarjeta de esta partida.")
        val cardHole = ScorecardData.card(config, round, allShots).holes
            .firstOrNull { it.number == hole }
        val gross = cardHole?.gross
        // Putts must fit in the strokes actually played: gross 6 with 1 penalty allows at most 5
        // putts.
        require(
            putts == null || (putts in 0..99 && (gross == null ||
                putts <= gross - PenaltyData.total(round, hole)))
        ) {
            "Los putts no pueden superar los golpes jugados del hoyo."
        }
        // Reset removes the review, so calculate falls back to automatic values. Null arguments
        // are stored as JSON null, which reviewed() also treats as automatic.
        if (reset) {
            current.remove("statReview")
        } else {
            current.put("statReview", JSONObject()
                .put("fingerprint", fingerprint(round, allShots, hole))
                .put("reviewedAt", System.currentTimeMillis())
                .put("putts", putts ?: JSONObject.NULL)
                .put("gir", gir ?: JSONObject.NULL)
                .put("fairway", fairway ?: JSONObject.NULL))
        }
        session.commit(updated)
    }

    /**
     * Concatenates the scorecard and penalty fingerprints for one hole, and must match between
     * review and calculate for a review to stay valid.
     */
    fun fingerprint(
        round: JSONObject,
        shots: List<JSONObject>,
        hole: Int
    ): String = ScorecardData.fingerprint(shots, hole) +
        "#" + PenaltyData.fingerprint(round, hole)

    /**
     * Returns null for penalised or unfinished shots and for a missing or negative distanceMeters.
     * round may be null.
     */
    fun distance(shot: JSONObject, round: JSONObject?): Double? {
        if (PenaltyData.incident(round, shot.optString("id")) != null) return null
        if (!shot.has("end")) return null
        val explicitDistance = ScorecardData.number(shot.opt("distanceMeters"))
            ?.takeIf { it >= 0 }
        return explicitDistance
    }

    // Los golpes con una penalización cerrada pierden su final y la llegada
    // provisional, y guardan cuándo se registró la penalización.
    fun displayShots(
        round: JSONObject?,
        shots: List<JSONObject>
    ): List<JSONObject> = shots.map { shot ->
        val penalty = PenaltyData.incident(round, shot.optString("id"))
            ?: return@map shot
        // Copied through its JSON text, so the caller's shot objects are not modified.
        JSONObject(shot.toString()).apply {
            remove("end")
            remove("provisionalArrival")
            put("closedAt", penalty.optLong("createdAt"))
        }
    }

    /**
     * Any parse failure or a coordinate rejected by CourseMath.valid returns null.
     */
    fun point(shot: JSONObject, key: String): DoubleArray? = try {
        CourseModel.coord(shot.getJSONArray(key)).takeIf { CourseMath.valid(it) }
    } catch (e: Exception) {
        null
    }

    // Las propiedades explícitas "...OnOwn..." tienen prioridad. Con la versión 1
    // de estadísticas solo se deduce la salida desde la calle.
    fun ownSurface(
        shot: JSONObject,
        start: Boolean,
        type: String,
        hole: Int
    ): Boolean? {
        // For example start with "green" gives "startOnOwnGreen", and end with any other type
        // gives "endOnOwnFairway".
        val key = (if (start) "start" else "end") +
            "OnOwn" + if (type == "green") "Green" else "Fairway"
        if (shot.has(key)) return shot.optBoolean(key)
        if (!start && shot.optInt("statsVersion") == 1) return null
        if (start && type == "green" && shot.optInt("statsVersion") == 1) {
            return null
        }
        val surface = shot.optJSONObject(
            if (start) "startSurface" else "endSurface"
        ) ?: return null
        val detected = surface.optString("type")
        if (detected.isBlank() || detected == "unknown") return null
        // A different detected surface is false. A matching one is true only if featureHole equals
        // this hole, false for another hole's feature, and null when featureHole is absent or not
        // positive.
        return if (detected != type) false else {
            surface.optInt("featureHole", 0).takeIf { it > 0 }?.let { it == hole }
        }
    }

}
