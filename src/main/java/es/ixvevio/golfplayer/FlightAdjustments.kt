/*
 * Splits how a shot's flight estimate differs from the player's usual club distances into wind,
 * elevation and roll changes, and formats them as Spanish text. `from` derives these changes from
 * an estimate and the roll settings, or returns null values with a reason when data is missing.
 * `details` then renders them in a chosen unit. `adjustmentRows` builds one row for the suggested
 * shot and, at index 1, a second row for a prepared estimate that uses a different club.
 */
package es.ixvevio.golfplayer

data class FlightAdjustments(
    val baselineCarry: Double?,
    val baselineRoll: Double?,
    val wind: ShotAdjustment,
    val altitude: ShotAdjustment,
    val roll: ShotAdjustment
) {
    /**
     * This order sets the order in which details prints the three lines.
     */
    val items get() = listOf(wind, altitude, roll)
    fun details(unit: String): String = buildString {
        append("Ajustes sobre tus distancias para este golpe\n")
        append("+ añade alcance; − lo resta. Son metros estimados, no fuerza de swing.\n")
        if (baselineCarry != null && baselineRoll != null) {
            append(
                "Referencia para este golpe: vuelo ${distanceText(unit, baselineCarry)} + rodada ${distanceText(unit, baselineRoll)}\n"
            )
        }
        items.forEach { append("${it.label}: ${it.value(unit)} · ${it.explanation}\n") }
        // Estimated roll is the baseline plus the roll change, e.g. baseline 8 with change −3
        // prints 5.
        if (baselineRoll != null && roll.metres != null) {
            append(
                "Rodada habitual para este golpe: ${distanceText(unit, baselineRoll)} → estimada: " +
                    "${distanceText(unit, baselineRoll + roll.metres!!)}\n"
            )
        }
        append("Rodada muestra el cambio respecto a tu rodada habitual, no los metros totales rodados. " +
            "Las cifras se redondean por separado.\n")
    }
    companion object {
        fun from(e: FlightEstimate?, settings: FlightRollSettings): FlightAdjustments {
            // Only a finite, non-negative ratio is usable
            val q = e?.ratio?.takeIf { it.isFinite() && it >= 0.0 }
            // If carry, a usable ratio, total or the club's carry distance is missing, every value
            // is null and the text is the estimate's first note or a default; wind and elevation
            // report "desactivado" when switched off, but roll always shows the reason.
            if (e?.carry == null || q == null || e.total == null || e.club?.carryDistance == null) {
                val reason = e?.notes?.firstOrNull() ?: "Sin estimación de vuelo disponible"
                return FlightAdjustments(
                    null,
                    null,
                    ShotAdjustment("Viento", null, if (settings.wind) reason else "Sin ajuste · desactivado"),
                    ShotAdjustment("Desnivel", null, if (settings.elevation) reason else "Sin ajuste · desactivado"),
                    ShotAdjustment("Rodada", null, reason)
                )
            }
            // Capping at 1 means an over-range shot still uses full club distances; e.g. ratio 0.8
            // with club carry 150 gives baseCarry 120.
            val usage = q.coerceAtMost(1.0)
            val club = e.club!!
            val carry = club.carryDistance!!
            val baseCarry = usage * carry
            // Stop shots have no baseline roll; otherwise roll is the club's total minus carry,
            // scaled by usage, e.g. total 160, carry 150, usage 0.8 gives 8.
            val baseRoll = if (e.stop) 0.0 else (club.totalDistance!! - carry) * usage
            // Wind change is (windFactor − 1) × baseCarry, e.g. factor 1.05 on 120 adds 6, and is
            // null when wind was not applied.
            val wind = ShotAdjustment(
                "Viento",
                if (e.windApplied) (e.windFactor - 1.0) * baseCarry else null,
                when {
                    !settings.wind -> "Sin ajuste · desactivado"
                    !e.windApplied -> "Sin dato válido: falta viento reciente o supera el rango del modelo"
                    else -> "Cambio del vuelo por el viento en la dirección de este golpe"
                }
            )
            // Elevation takes whatever remains of the estimated carry after baseline and wind,
            // e.g. carry 130, base 120, wind 6 gives 4; null without an elevation value.
            val elevationMetres = e.elevation?.let { e.carry!! - baseCarry - (wind.metres ?: 0.0) }
            val altitude = ShotAdjustment(
                "Desnivel",
                elevationMetres,
                when {
                    !settings.elevation -> "Sin ajuste · desactivado"
                    e.elevation == null -> "Sin relieve válido para corregir el vuelo"
                    else -> "Cambio del vuelo por la altura hasta el primer bote; la pendiente posterior se cuenta en Rodada"
                }
            )
            // Rollout cannot be null here because carry and total were checked above.
            val roll = ShotAdjustment(
                "Rodada",
                e.rollout!! - baseRoll,
                if (e.stop) "Sin rodada prevista · frenar en el objetivo" else
                    "Cambio por velocidad del campo, bola, pendiente después del bote y rough" +
                        if (e.ground?.note != null) "; ajuste parcial: ${e.ground!!.note}" else ""
            )
            return FlightAdjustments(baseCarry, baseRoll, wind, altitude, roll)
        }
    }

    /**
     * Formats a metre value with Planner.shown, rounded to a whole number and followed by the unit
     * string.
     */
    private fun distanceText(unit: String, n: Double) = "${Math.round(Planner.shown(n, unit))} $unit"
}

fun FlightRollOverlay.adjustmentRows(index: Int): List<FlightAdjustmentRow> {
    val suggested = estimate(index)
    val rows = mutableListOf(FlightAdjustmentRow("Sugerido", index, false, suggested, FlightAdjustments.from(suggested, settings)))
    // Only index 1 can get a second "Elegido" row, when the prepared estimate's club id differs
    // from the suggested one.
    if (index == 1) {
        val prepared = estimate(1, true)
        if (prepared?.club != null && prepared.club.id != suggested?.club?.id) rows += FlightAdjustmentRow("Elegido", 1, true, prepared, FlightAdjustments.from(prepared, settings))
    }
    return rows
}
