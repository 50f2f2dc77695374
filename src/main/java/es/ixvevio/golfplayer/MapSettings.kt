/*
 * Holds the map display options and persists them in the private "map-settings" preferences. save
 * writes every field; read rebuilds an instance, using defaults for missing keys and sanitising
 * the stored values.
 */
package es.ixvevio.golfplayer

import android.content.Context
import androidx.core.content.edit

data class MapSettings(
    val visible: Set<String> = setOf("green", "fairway", "bunker", "water", "tee", "ob"),
    val fill: Float = 0.13f,
    val relief: Boolean = false,
    val wind: Boolean = false,
    val windOpacity: Float = 0.45f,
    val windUnit: String = "km/h"
) {
    fun save(context: Context) {
        context.getSharedPreferences("map-settings", Context.MODE_PRIVATE).edit {
            putStringSet("visible", visible)
            putFloat("fill", fill)
            putBoolean("relief", relief)
            putBoolean("wind", wind)
            putFloat("windOpacity", windOpacity)
            putString("windUnit", windUnit)
        }
    }

    companion object {
        // Las capas guardadas pierden "tree" y siempre incluyen "tee".
        fun read(context: Context): MapSettings {
            val p = context.getSharedPreferences("map-settings", Context.MODE_PRIVATE)
            // With no stored set, the default layers are used. In both cases {green, tree} would
            // read back as {green, tee}.
            val visible = (p.getStringSet("visible", null)?.toSet()
                ?: MapSettings().visible) - "tree" + "tee"
            return MapSettings(
                visible = visible,
                fill = p.getFloat("fill", 0.13f).coerceIn(0f, 1f),
                relief = p.getBoolean("relief", false),
                wind = p.getBoolean("wind", false),
                windOpacity = p.getFloat("windOpacity", 0.45f).coerceIn(0.10f, 1f),
                windUnit = WindUnits.validOrDefault(p.getString("windUnit", null))
            )
        }
    }
}
