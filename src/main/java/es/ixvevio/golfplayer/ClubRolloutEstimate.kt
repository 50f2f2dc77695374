package es.ixvevio.golfplayer

import kotlin.math.roundToInt

object ClubRolloutEstimate {
    fun total(club: Club, flight: BallFlight): Double? {
        // Carry must be finite and in (0, 500], otherwise there is no estimate.
        val carry = club.carryDistance?.takeIf { it.isFinite() && it > 0.0 && it <= 500.0 } ?: return null
        // Each rate row needs one entry per BallFlight constant, read by ordinal. For example, a
        // 200 m iron carry with the first flight gives 200 + round(16.0) = 216.
        val rates = when {
            // Driver is matched before the generic wood branch, so its higher rates take
            // precedence.
            club.id == "driver" -> doubleArrayOf(0.15, 0.10, 0.05)
            club.kind == "wood" -> doubleArrayOf(0.12, 0.07, 0.03)
            club.kind == "hybrid" -> doubleArrayOf(0.10, 0.06, 0.03)
            club.kind == "iron" -> doubleArrayOf(0.08, 0.04, 0.02)
            club.kind == "wedge" -> doubleArrayOf(0.05, 0.025, 0.01)
            else -> return null // putter sin estimación
        }
        // el índice de cada vuelo es su ordinal en BallFlight; el rodado se redondea a metros enteros
        return (carry + (carry * rates[flight.ordinal]).roundToInt()).takeIf { it <= 500.0 }
    }

    fun apply(club: Club, flight: BallFlight, planningMode: String): Club {
        // Throws for putters and for carries out of range, since total is null.
        val estimated = total(club, flight) ?: throw IllegalArgumentException(
            "Indica un vuelo válido para calcular el total."
        )
        return club.copy(
            distance = if (planningMode == "total") estimated else club.distance,
            totalDistance = estimated,
            rolloutEstimate = "v1:${flight.id}"
        )
    }

    /**
     * A total with no marker counts as manual and is kept unless replaceManual.
     */
    fun candidates(profile: Profile, flight: BallFlight, replaceManual: Boolean) =
        profile.clubs.filter { club ->
            total(club, flight) != null && (club.totalDistance == null || club.rolloutEstimate != null || replaceManual)
        }

    fun applyToBag(profile: Profile, flight: BallFlight, replaceManual: Boolean = false): Profile {
        val targets = candidates(profile, flight, replaceManual).map { it.id }.toSet()
        val marker = "v1:${flight.id}"
        // Always records the chosen flight in the profile, even if no club changed.
        return profile.copy(clubs = profile.clubs.map { club ->
            when {
                club.id in targets -> apply(club, flight, profile.distanceMode)
                // Sin carry ni total: solo se actualiza el vuelo del marcador, sin inventar un total.
                club.rolloutEstimate != null && club.carryDistance == null &&
                    club.totalDistance == null -> club.copy(rolloutEstimate = marker)
                else -> club
            }
        }).copy(ballFlight = flight.id)
    }

    // Devuelve el marcador solo si el total guardado coincide con la estimación del vuelo;
    // sin carry ni total se devuelve tal cual.
    fun verifiedMarker(club: Club): String? {
        val flight = BallFlight.fromEstimate(club.rolloutEstimate) ?: return null
        if (club.carryDistance == null && club.totalDistance == null) return club.rolloutEstimate
        val expected = total(club, flight) ?: return null
        return club.rolloutEstimate.takeIf {
            // The 0.001 tolerance absorbs floating-point error. An edited total drops the marker.
            club.totalDistance?.let { kotlin.math.abs(it - expected) < 0.001 } == true
        }
    }
}
