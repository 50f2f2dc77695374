package es.ixvevio.golfplayer

import android.content.Context
import java.time.LocalDate
import kotlin.math.floor
import kotlin.math.roundToInt

/** Velocidad percibida por el golfista sobre el suelo, guardada por campo y
 * día como un valor entre 0 y 1. */
object GroundSpeed {
    private const val DEFAULT_VALUE = 0.5

    /**
     * NaN or infinite input falls back to 0.5.
     */
    fun normalized(value: Double): Double =
        if (value.isFinite()) value.coerceIn(0.0, 1.0) else DEFAULT_VALUE

    fun label(value: Double): String {
        val labels = listOf("Muy lento", "Lento", "Normal", "Rápido", "Muy rápido")
        // For example, 0.5 maps to index 2, "Normal".
        val index = (normalized(value) * (labels.size - 1)).roundToInt()
        return labels[index]
    }

    /** Interpola linealmente el factor de rodada: 0.15 con suelo muy lento,
     * 1.0 con suelo normal y 2.0 con suelo muy rápido. */
    fun factor(value: Double): Double {
        val scaled = normalized(value) * 4.0
        // The cap keeps value 1.0 (scaled 4) on the last segment, giving 2.0 instead of indexing
        // past the table.
        val lower = floor(scaled).toInt().coerceAtMost(3)
        val points = doubleArrayOf(0.15, 0.55, 1.0, 1.4, 2.0)
        // For example, 0.625 scales to 2.5, giving 1.0 + 0.4 × 0.5 = 1.2.
        return points[lower] + (points[lower + 1] - points[lower]) * (scaled - lower)
    }

    fun read(context: Context, courseId: String, day: String = LocalDate.now().toString()): Double =
        context.getSharedPreferences("course-ground", Context.MODE_PRIVATE)
            .let { prefs ->
                if (prefs.getString("$courseId.day", null) != day) DEFAULT_VALUE
                else normalized(prefs.getFloat("$courseId.groundSpeed", DEFAULT_VALUE.toFloat()).toDouble())
            }

    fun save(context: Context, courseId: String, value: Double, day: String = LocalDate.now().toString()) {
        context.getSharedPreferences("course-ground", Context.MODE_PRIVATE).edit()
            .putString("$courseId.day", day)
            .putFloat("$courseId.groundSpeed", normalized(value).toFloat())
            .apply()
    }
}
