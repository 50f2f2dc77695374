/*
 * Lists the tee colours a player can prefer and decides whether a course tee, given as JSON, fits
 * that preference. The tee is judged by its id and name text first. Only if no colour is
 * recognised there does its colour field decide.
 */
package es.ixvevio.golfplayer

import android.graphics.Color
import org.json.JSONObject

object TeePreference {
    data class Option(val id: String, val name: String, val color: String)

    val options = listOf(
        Option("yellow", "Amarillas", "#f4d35e"),
        Option("white", "Blancas", "#ffffff"),
        Option("red", "Rojas", "#e87568"),
        Option("blue", "Azules", "#6192cc"),
        Option("green", "Verdes", "#72a577"),
        Option("purple", "Moradas", "#a58aca"),
        Option("black", "Negras", "#303732"),
        Option("orange", "Naranjas", "#ee9a44")
    )

    fun valid(value: String) = options.any { it.id == value }
    /**
     * An unknown id falls back to the first option in the list instead of null.
     */
    fun option(value: String) = options.firstOrNull { it.id == value } ?: options.first()

    fun matches(tee: JSONObject, preference: String): Boolean {
        if (!valid(preference)) return false
        // The id and the name are joined and lowercased, so either one can carry the colour word.
        val text = (tee.optString("id") + " " + tee.optString("name")).lowercase()
        val names = mapOf(
            "yellow" to "amarill", "white" to "blanc", "red" to "roj", "blue" to "azul",
            "green" to "verd", "purple" to "morad", "black" to "negr", "orange" to "naranj"
        )
        // List order decides ties: a tee named "white yellow" resolves to yellow, because yellow
        // is checked first. A match ends the method even when it differs from the preference. Each
        // id must stand as a whole word, but the Spanish stems may appear anywhere, e.g. "blancas"
        // matches white.
        options.firstOrNull {
            Regex("(^|[^a-z])${it.id}([^a-z]|$)").containsMatchIn(text) || text.contains(names.getValue(it.id))
        }?.let { return it.id == preference }
        // Sin nombre reconocible, se clasifica el color del tee por su tono HSV.
        return runCatching {
            val hsv = FloatArray(3)
            Color.colorToHSV(Color.parseColor(tee.optString("color")), hsv)
            // Value is checked before hue, and greys with low saturation give an empty string,
            // which never equals a valid preference. Example: hue 30, saturation 0.8 and value 0.9
            // give "orange". A missing or unparsable colour makes parseColor throw, and
            // runCatching turns that into false.
            when {
                hsv[2] < .25f -> "black"
                hsv[1] < .18f && hsv[2] > .80f -> "white"
                hsv[1] < .25f -> ""
                hsv[0] < 18f || hsv[0] >= 345f -> "red"
                hsv[0] < 42f -> "orange"
                hsv[0] <= 65f -> "yellow"
                hsv[0] < 170f -> "green"
                hsv[0] < 255f -> "blue"
                else -> "purple"
            } == preference
        }.getOrDefault(false)
    }
}
