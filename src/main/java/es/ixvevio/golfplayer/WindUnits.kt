/*
 * Lists the wind units offered to the user with Spanish labels and gives each a multiplier from
 * m/s; any other string converts with factor 1.0.
 */
package es.ixvevio.golfplayer

object WindUnits {
    const val DEFAULT = "km/h"

    val options: List<Pair<String, String>> = listOf(
        "km/h" to "Kilómetros/h",
        "m/s" to "Metros/s",
        "mph" to "Millas/h",
        "kts" to "Nudos"
    )

    /**
     * A null or unknown unit falls back to "km/h"; `!!` is reached only when `unit` matched a key.
     */
    fun validOrDefault(unit: String?): String =
        if (unit in options.map { it.first }) unit!! else DEFAULT

    // Conversion factor from m/s
    fun factor(unit: String): Double = when (unit) {
        "kts" -> 1.9438444924406046
        "mph" -> 2.236936292054402
        "km/h" -> 3.6
        else -> 1.0
    }
}
