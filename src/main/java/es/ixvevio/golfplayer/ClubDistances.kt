/*
 * Keeps a club's carry and total distances consistent while they are read from JSON and edited.
 * edit is the common step: it writes one column, keeps the planning distance in step when that
 * column is the planning mode, and recomputes the total through ClubRolloutEstimate while a valid
 * estimate marker is present. editCarryAuto and editRoll build on edit.
 */
package es.ixvevio.golfplayer

import org.json.JSONObject

object ClubDistances {
    /**
     * Guarda un dato de carry y recalcula el total con la estimación de rodada del vuelo. Si no se
     * puede estimar, el total se borra y la estimación queda marcada con el vuelo.
     */
    fun editCarryAuto(club: Club, meters: Double?, mode: String, flight: BallFlight): Club {
        val next = edit(club, "carry", meters, mode)
        // A total the user typed without a marker is kept; only a missing or estimated total is
        // recomputed.
        return if (club.totalDistance == null || club.rolloutEstimate != null) {
            if (ClubRolloutEstimate.total(next, flight) != null) {
                ClubRolloutEstimate.apply(next, flight, mode)
            } else {
                next.copy(
                    distance = if (mode == "total") null else next.distance,
                    totalDistance = null,
                    rolloutEstimate = "v1:${flight.id}",
                )
            }
        } else next
    }

    /** Pasa al total sumando una carrera validada; no admite valores negativos. */
    fun editRoll(club: Club, roll: Double, mode: String): Club {
        require(roll.isFinite() && roll >= 0)
        // requireNotNull throws when no carry is stored; edit then enforces the 500 m cap, e.g.
        // carry 150 plus roll 12 stores a total of 162.
        return edit(club, "total", requireNotNull(club.carryDistance) + roll, mode)
    }

    /**
     * optDouble yields NaN for a missing or non-numeric key, so absent, zero and negative values
     * all become null.
     */
    private fun number(j: JSONObject, key: String): Double? =
        j.optDouble(key).takeIf { it.isFinite() && it > 0 }

    fun read(j: JSONObject, mode: String): Club {
        val distance = number(j, "distance")
        // If either dual key is present, each column comes from its own key; otherwise
        // {"distance":180} in "carry" mode gives carry 180 and no total.
        val dual = j.has("carryDistance") || j.has("totalDistance")
        return Club(
            id = j.getString("id"),
            name = j.getString("name"),
            kind = j.optString("kind", "iron"),
            distance = distance,
            automatic = j.optBoolean("automatic"),
            carryDistance = if (dual) number(j, "carryDistance") else if (mode == "carry") distance else null,
            totalDistance = if (dual) number(j, "totalDistance") else if (mode == "total") distance else null,
            nfcTagId = ClubTags.normalize(j.optString("nfcTagId")),
            rolloutEstimate = j.optString("rolloutEstimate")
                .takeIf { BallFlight.fromEstimate(it) != null },
        ).let { it.copy(rolloutEstimate = ClubRolloutEstimate.verifiedMarker(it)) }
    }

    fun edit(club: Club, column: String, meters: Double?, planningMode: String): Club {
        require(column == "carry" || column == "total")
        require(meters == null || meters.isFinite() && meters > 0 && meters <= 500)
        var next = if (column == "carry")
            club.copy(carryDistance = meters) else club.copy(totalDistance = meters, rolloutEstimate = null)
        val flight = BallFlight.fromEstimate(club.rolloutEstimate)
        // flight is taken from the old club, so a total edit, which clears the marker, never
        // reaches this recompute.
        if (column == "carry" && flight != null) {
            val total = ClubRolloutEstimate.total(next, flight)
            next = next.copy(
                distance = if (planningMode == "total") total else next.distance,
                totalDistance = total,
                rolloutEstimate = club.rolloutEstimate,
            )
        }
        next = if (column == planningMode) next.copy(distance = meters) else next
        // automatic turns false only when the planning column gets a non-null value; clearing that
        // column keeps the old flag.
        return next.copy(automatic = if (column == planningMode && meters != null) false else club.automatic)
    }

    fun inconsistent(club: Club): Boolean =
        club.carryDistance != null && club.totalDistance != null &&
            club.totalDistance < club.carryDistance
}
