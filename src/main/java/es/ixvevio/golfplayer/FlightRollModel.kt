/*
 * Estimates how far a shot flies and rolls toward a target, using a club's carry and total
 * distances. estimate checks the club first. It then sets the roll, the wind factor and the origin
 * height, and iterates to find the share of the full shot that reaches the target, refining the
 * landing rise and the GroundRollModel ground factor on each pass. suggest runs a caller-supplied
 * estimate over a bag to pick a club. Points are [longitude, latitude] arrays, and point and
 * bearing serve both the wind heading and the landing placement.
 */
package es.ixvevio.golfplayer

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object FlightRollModel {
    /**
     * Interpolates each coordinate linearly: fraction 0 returns a, 1 returns b and 0.5 the
     * midpoint.
     */
    fun point(a: DoubleArray, b: DoubleArray, fraction: Double) =
        doubleArrayOf(a[0] + (b[0] - a[0]) * fraction, a[1] + (b[1] - a[1]) * fraction)

    /**
     * Initial great-circle bearing from a to b in degrees, with index 1 read as latitude; adding
     * 360 before the modulo turns an atan2 result of -90 into 270.
     */
    fun bearing(a: DoubleArray, b: DoubleArray): Double {
        val originLatitude = Math.toRadians(a[1])
        val endLatitude = Math.toRadians(b[1])
        val deltaLongitude = Math.toRadians(b[0] - a[0])
        val y = sin(deltaLongitude) * cos(endLatitude)
        val x = cos(originLatitude) * sin(endLatitude) -
            sin(originLatitude) * cos(endLatitude) * cos(deltaLongitude)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    fun windFactor(wind: WindData?, heading: Double, now: Long): Double? {
        // Returns null for missing, stale or non-finite wind and for speeds outside 0..10, so the
        // caller skips the correction.
        if (wind == null || wind.isOld(now) || !wind.speed.isFinite() || wind.speed !in 0.0..10.0 ||
            !wind.direction.isFinite()
        ) {
            return null
        }
        // Positive when the wind direction lies within 90 degrees of the heading. Example: speed 5
        // with direction equal to the heading gives 1 - 0.02236936292*5 ≈ 0.888, and speed 5 from
        // the opposite side gives 1 + 0.0559 ≈ 1.056.
        val headwind = wind.speed * cos(Math.toRadians(wind.direction - heading))
        // Headwind shortens the flight more than tailwind lengthens it.
        val mph = if (headwind >= 0) 0.02236936292 else 0.01118468146
        return 1.0 - mph * headwind
    }

    fun estimate(
        club: Club?,
        origin: DoubleArray,
        end: DoubleArray,
        stop: Boolean,
        settings: FlightRollSettings,
        weather: WindData? = null,
        now: Long = System.currentTimeMillis(),
        rough: (DoubleArray) -> Boolean = { false },
        height: (DoubleArray) -> Double? = { null }
    ): FlightEstimate {
        val distance = CourseMath.distance(origin, end)
        if (club == null) return missing(club, distance, stop, "Añade las distancias de vuelo y total a tu bolsa")
        if (club.kind == "putter") {
            return missing(club, distance, stop, "Putt · sin estimación de vuelo ni correcciones")
        }

        // A stopping shot is judged by carry and a rolling shot by total; either value can be null
        // after validation.
        val carry = club.carryDistance.validDistance()
        val total = club.totalDistance.validDistance()
        if (carry != null && total != null && total < carry) {
            return missing(club, distance, stop, "Revisa la bolsa: total inferior al vuelo")
        }
        if (stop && carry == null) return missing(club, distance, stop, "Falta la distancia de vuelo de ${club.name}")
        if (!stop && total == null) return missing(club, distance, stop, "Falta la distancia total de ${club.name}")

        // The !! cannot fail, because the checks above already returned when the chosen distance
        // was null.
        val reference = if (stop) carry!! else total!!
        val ratio = distance / reference
        val notes = mutableListOf<String>()
        // Reached only for a rolling shot that has a total but no carry: the landing is the target
        // distance capped at the total, with no bounce or corrections.
        val carryOnly = carry ?: return FlightEstimate(
            club, distance, stop, reference, ratio, distance, null, minOf(distance, reference), null, 0.0,
            listOf("Falta vuelo: sin bote ni correcciones estimados"), null, false
        )

        // Roll is the gap between total and carry, scaled by the ball; a stopping shot gets none.
        val rollDistance = if (stop) 0.0 else (total!! - carryOnly) * settings.ball.rollFactor
        val measuredWind = if (settings.wind) windFactor(weather, bearing(origin, end), now) else null
        val windFactor = when {
            !settings.wind -> 1.0
            measuredWind != null -> measuredWind
            else -> {
                notes += if (weather != null && !weather.isOld(now) && weather.speed > 10.0) {
                    "Viento fuerte: corrección no aplicada"
                } else {
                    "Sin viento reciente: corrección no aplicada"
                }
                1.0
            }
        }
        val originHeight = if (settings.elevation) {
            height(origin)?.takeIf { it.isFinite() }
        } else null
        var rise = 0.0
        // The loop clears this if the landing height is missing or too far off, and the rise is
        // then reported as null.
        var elevationActive = settings.elevation && originHeight != null
        if (settings.elevation && originHeight == null) {
            notes += "Sin relieve en el origen: corrección no aplicada"
        }

        // Reach of the full shot under the given wind and ground factors.
        fun available(factor: Double, groundSpeed: Double) = carryOnly * factor + rollDistance * groundSpeed

        var groundSpeed = GroundSpeed.factor(settings.groundSpeed)
        // Refine rise and ground factor until both settle, at most 16 passes.
        for (iteration in 0 until 16) {
            val previousRise = rise
            val previousGroundSpeed = groundSpeed
            // Share of the full shot needed to cover the distance plus the landing rise, capped at
            // 1. Example: distance 150, carry 140, total 160, roll factor 1, wind and ground 1 and
            // rise 0 give 150/160 = 0.9375, so carry is 131.25 and roll is 18.75.
            val q = ((distance + rise) / available(windFactor, groundSpeed)).coerceIn(0.0, 1.0)
            val carryDistance = (carryOnly * q * windFactor - rise).coerceAtLeast(0.0)
            if (rollDistance > 0.0 && q > 1e-5) {
                val firstGround = groundAt(
                    origin, end, rollDistance, settings, rough, height,
                    carryDistance, q
                )
                // Averaging with the previous value damps swings between passes.
                groundSpeed = (groundSpeed + firstGround.factor) / 2.0
            }
            if (elevationActive) {
                val bounced = height(
                    point(origin, end, if (distance < 0.01) 0.0 else (carryDistance / distance).coerceIn(0.0, 1.0))
                )
                if (bounced == null || !bounced.isFinite()) {
                    elevationActive = false
                    rise = 0.0
                    notes += "Sin relieve en el bote: corrección no aplicada"
                } else if (abs(bounced - originHeight!!) > maxOf(5.0, distance * 0.5)) {
                    elevationActive = false
                    rise = 0.0
                    notes += "Desnivel fuera del modelo: corrección no aplicada"
                } else {
                    // Halves the gap to the measured difference on each pass, so a steady
                    // difference of 3 gives 1.5, 2.25, 2.625 and so on.
                    rise = (rise + bounced - originHeight) / 2.0
                }
            }
            if (abs(rise - previousRise) < 0.001 &&
                abs(groundSpeed - previousGroundSpeed) < 1e-5
            ) break
        }

        // Not capped at 1 here, so a ratio above 1 marks a target beyond reach; visibleRatio caps
        // it for the carry and roll actually computed.
        val carryRatio = ((distance + rise) / available(windFactor, groundSpeed))
            .coerceAtLeast(0.0)
        val visibleRatio = minOf(1.0, carryRatio)
        val carryAdjusted = (carryOnly * visibleRatio * windFactor - rise).coerceAtLeast(0.0)
        val ground = if (rollDistance > 0) {
            groundAt(origin, end, rollDistance, settings, rough, height, carryAdjusted, visibleRatio)
        } else null
        ground?.note?.let { notes += it }
        if (ground?.limited == true) notes += "Rodadura limitada al rango de la estimación"
        val landingDistance = carryAdjusted + (ground?.distance ?: 0.0)
        // Only in-range shots are checked, since a capped shot cannot reach the target; a gap over
        // 0.3 means the roll terrain kept the sum off target.
        if (carryRatio <= 1.0) {
            val endpointError = abs(landingDistance - distance)
            if (endpointError > 0.3) {
                notes += "Terreno variable: llegada aproximada"
            }
        }
        return FlightEstimate(
            club, distance, stop, reference, carryRatio, carryRatio * reference,
            carryAdjusted, landingDistance, rise.takeIf { elevationActive }, windFactor, notes,
            ground, measuredWind != null
        )
    }

    /**
     * Keeps only the club, distance and mode, with a single explanatory note.
     */
    private fun missing(club: Club?, distance: Double, stop: Boolean, message: String) = FlightEstimate(
        club, distance, stop, null, null, null, null, null, null, 0.0, listOf(message),
        null, false
    )

    /**
     * Non-finite, zero, negative or above-500 distances become null.
     */
    private fun Double?.validDistance() = this?.takeIf { it.isFinite() && it > 0 && it <= 500 }

    /**
     * Scales the roll by the share of the shot played and applies the rough test only when the
     * rough setting is on.
     */
    private fun groundAt(
        origin: DoubleArray,
        end: DoubleArray,
        rollDistance: Double,
        settings: FlightRollSettings,
        isRough: (DoubleArray) -> Boolean,
        elevationAt: (DoubleArray) -> Double?,
        carryDistance: Double,
        carryRatio: Double
    ) = GroundRollModel.estimate(
        origin, end, carryDistance, carryRatio * rollDistance, settings.groundSpeed,
        settings.rollSlope,
        { settings.rough && isRough(it) }, elevationAt
    )

    /**
     * Skips putters, and the driver when not on the tee. Picks the in-range estimate with the
     * highest ratio, which is the shortest club that still reaches; 1.0003 allows for rounding. If
     * no club reaches, it picks the lowest ratio, which is the longest club. Returns null when no
     * estimate has a ratio.
     */
    fun suggest(clubs: List<Club>, tee: Boolean, estimate: (Club) -> FlightEstimate): FlightEstimate? {
        val estimates = clubs.filter { it.kind != "putter" && (tee || it.id != "driver") }
            .map { estimate(it) }
        val usable = estimates.filter { it.ratio != null }
        val inRange = usable.filter { it.ratio!! <= 1.0003 }
        return inRange.maxByOrNull { it.ratio!! } ?: usable.minByOrNull { it.ratio!! }
    }
}
