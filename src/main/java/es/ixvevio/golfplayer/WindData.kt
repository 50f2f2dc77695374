/*
 * Holds one wind reading in metres per second, with `time` as the reading's epoch seconds and
 * `fetched` as epoch milliseconds. It converts the speed to a display unit through `WindUnits` and
 * builds Spanish display text. It also turns itself into JSON and back. `parse` is the single
 * validating constructor, used both for cached files and for fresh API responses.
 */
package es.ixvevio.golfplayer

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * `saved` marks a value read back from disk; `json()` never writes it, so the caller of `parse`
 * decides it.
 */
data class WindData(
    val speed: Double,
    val direction: Double,
    val gusts: Double?,
    val time: Long,
    val fetched: Long,
    val saved: Boolean = false
) {
    // Data is stale if more than 2 h old or more than 1 h in the future
    fun isOld(now: Long = System.currentTimeMillis()): Boolean =
        now - time * 1000 > 7_200_000 || time * 1000 - now > 3_600_000

    /**
     * Speed is stored in m/s, so 5 m/s in "km/h" gives 5 × 3.6 = 18.0.
     */
    fun value(unit: String): Double = speed * factor(unit)

    /**
     * Uses the default locale, so the decimal separator may be a comma.
     */
    fun speedText(unit: String): String =
        "%.1f %s".format(Locale.getDefault(), value(unit), unit)

    fun timeText(): String =
        DateTimeFormatter.ofPattern("dd/MM HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochSecond(time))

    fun description(unit: String): String {
        // When `gusts` is null, `let` yields null and `orEmpty` drops the whole gust line.
        val gustText = gusts?.let {
            "Ráfagas: ${"%.1f".format(Locale.getDefault(), it * factor(unit))} $unit\n"
        }.orEmpty()
        val stale = if (isOld()) " · desactualizado" else ""
        val origin = if (saved) " · guardado" else ""
        return "Viento estimado de la zona · a 10 m de altura\n" +
            "${speedText(unit)} · viene de ${Math.round(direction)}°\n" +
            gustText +
            "Dato: ${timeText()}$origin$stale\n\n" +
            "La animación representa el viento general del campo. No mide variaciones entre árboles o greens. La vista actual no corrige el palo. En Vuelo y rodadura puedes activar una corrección longitudinal aproximada desde Presentación del juego.\n\n" +
            "Open-Meteo · CC BY 4.0\nhttps://open-meteo.com/"
    }

    fun json(): JSONObject = JSONObject()
        .put("speed", speed)
        .put("direction", direction)
        .put("gusts", gusts ?: JSONObject.NULL)
        .put("time", time)
        .put("fetched", fetched)

    companion object {
        fun factor(unit: String): Double = WindUnits.factor(unit)

        // A missing speed, direction, time or fetched key makes the JSON getters throw, and
        // out-of-range values fail `require`. A missing, null or out-of-range gust only becomes
        // null, because `optDouble` returns NaN and `isFinite` rejects it.
        fun parse(j: JSONObject, saved: Boolean = false): WindData {
            val speed = j.getDouble("speed")
            val direction = j.getDouble("direction")
            require(speed.isFinite() && speed in 0.0..150.0 && direction.isFinite() && direction in 0.0..360.0)
            val time = j.getLong("time")
            require(time > 0)
            val gusts = j.optDouble("gusts")
                .takeIf { it.isFinite() && it in 0.0..200.0 }
            return WindData(speed, direction, gusts, time, j.getLong("fetched"), saved)
        }
    }
}
