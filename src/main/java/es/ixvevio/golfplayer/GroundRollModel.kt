/*
 * Estimates how far a ball rolls after landing by spending a roll budget in fixed steps along the
 * shot line past the carry point. estimate scales the baseline by the ground-speed factor and
 * sizes the steps. solve then charges each step for slope and rough. If heights are missing or too
 * steep, it reruns once on flat ground with a note.
 */
package es.ixvevio.golfplayer

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Estima la rodada del balón tras el vuelo, avanzando por tramos en la
 * dirección del golpe y frenando según la pendiente y el rough. */
object GroundRollModel {
    fun estimate(
        origin: DoubleArray,
        end: DoubleArray,
        carry: Double,
        baseline: Double,
        groundSpeed: Double,
        useSlope: Boolean,
        rough: (DoubleArray) -> Boolean = { false },
        height: (DoubleArray) -> Double?,
    ): GroundRollEstimate {
        val speed = GroundSpeed.factor(groundSpeed)
        val remaining = baseline * speed
        // flatDistance is what the same budget covers on level fairway, capped at 80, and it is
        // stored unchanged in every result.
        val flatDistance = remaining.coerceIn(0.0, 80.0)
        val target = CourseMath.distance(origin, end)
        // A zero baseline or a near-zero shot line, which point divides by, returns the flat
        // figure without walking.
        if (baseline <= 1e-5 || target < 0.01) {
            return GroundRollEstimate(flatDistance, baseline, flatDistance)
        }
        // With remaining 10 the ceiling is 25 and the step is max(0.5, 25/16) = 1.5625. The factor
        // 2.5 is as far as the budget reaches at the minimum resistance of 0.4.
        val ceiling = min(80.0, 2.5 * remaining)
        val step = max(0.5, ceiling / 16.0)
        return solve(remaining, ceiling, step, rough, height, origin, end, carry, target, baseline, flatDistance, useSlope, null)
    }

    /**
     * m is metres rolled past the carry, passed on as the fraction (carry + m) / target of the
     * origin-to-end line.
     */
    private fun point(origin: DoubleArray, end: DoubleArray, carry: Double, target: Double, m: Double): DoubleArray {
        return FlightRollModel.point(origin, end, (carry + m) / target)
    }

    private fun at(height: (DoubleArray) -> Double?, origin: DoubleArray, end: DoubleArray, carry: Double, target: Double, m: Double): Double? {
        // Missing or non-finite heights become null, which solve treats as no relief.
        return height(point(origin, end, carry, target, m))?.takeIf { it.isFinite() }
    }

    private fun solve(
        remaining: Double,
        ceiling: Double,
        step: Double,
        rough: (DoubleArray) -> Boolean,
        height: (DoubleArray) -> Double?,
        origin: DoubleArray,
        end: DoubleArray,
        carry: Double,
        target: Double,
        baseline: Double,
        stored: Double,
        terrain: Boolean,
        reason: String?,
    ): GroundRollEstimate {
        // fuel is measured in flat-fairway metres, and each metre walked costs resistance units.
        var fuel = remaining
        var travelled = 0.0
        var elevationChange = 0.0
        // With terrain off, next and previous stay 0 and grade is 0, so no branch recurses again
        // and at most one restart happens.
        var previous = if (terrain) at(height, origin, end, carry, target, 0.0) ?: return solve(
            remaining, ceiling, step, rough, height, origin, end, carry, target, baseline,
            stored, false, "Sin relieve en la rodada: se mantiene el ajuste del terreno y rough",
        ) else 0.0
        // The result starts limited when the budget alone exceeds the 80 m cap.
        var truncated = remaining > 80.0
        var roughUsed = false
        while (travelled < ceiling - 1e-5) {
            val increment = min(step, ceiling - travelled)
            val next = if (terrain) at(height, origin, end, carry, target, travelled + increment) ?: return solve(
                remaining, ceiling, step, rough, height, origin, end, carry, target, baseline,
                stored, false, "Relieve incompleto en la rodada: se mantiene el ajuste del terreno y rough",
            ) else 0.0
            val grade = (next - previous) / increment
            if (abs(grade) > 0.25) {
                return solve(
                    remaining, ceiling, step, rough, height, origin, end, carry, target, baseline,
                    stored, false, "Pendiente fuera del modelo: se mantiene el ajuste del terreno y rough",
                )
            }
            // Grades under 0.5% count as flat. A 4% upslope gives a factor of 1.5, so 6 m of fuel
            // moves 4 m. Grades beyond -4.8% or +12% hit the clamp and mark the result limited.
            val effective = if (abs(grade) < 0.005) 0.0 else grade
            val slopeFactor = (1.0 + 12.5 * effective).coerceIn(0.4, 2.5)
            if (abs(1.0 + 12.5 * effective - slopeFactor) > 1e-5) truncated = true
            // Rough is sampled at the step's midpoint and doubles the cost of the whole step.
            val surfaceAtMidpoint = rough(point(origin, end, carry, target, travelled + increment / 2.0))
            roughUsed = roughUsed || surfaceAtMidpoint
            val resistance = (if (surfaceAtMidpoint) 2.0 else 1.0) * slopeFactor
            val reached = min(increment, fuel / resistance)
            travelled += reached
            // The raw grade is used, so slopePercent is the distance-weighted mean grade.
            elevationChange += grade * reached
            fuel -= reached * resistance
            if (fuel < 1e-5) {
                return result(travelled, baseline, stored, terrain, elevationChange, truncated, reason, roughUsed)
            }
            previous = next
        }
        // Reaching the ceiling with fuel left means the roll was cut off.
        truncated = true
        return result(travelled, baseline, stored, terrain, elevationChange, truncated, reason, roughUsed)
    }

    private fun result(
        travelled: Double,
        baseline: Double,
        stored: Double,
        terrain: Boolean,
        elevationChange: Double,
        truncated: Boolean,
        reason: String?,
        roughUsed: Boolean,
    ) = GroundRollEstimate(
        travelled,
        baseline,
        stored,
        if (terrain && travelled > 0.001) elevationChange / travelled * 100.0 else null,
        truncated,
        reason,
        roughUsed,
    )
}
