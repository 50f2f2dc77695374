/*
 * Computes ground points on an arc at a set distance from an origin, fanned around a heading, as
 * [longitude, latitude] degrees, plus a half-angle sized from screen dimensions.
 */
package es.ixvevio.golfplayer

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.max

object CarryArc {
    /** Puntos del arco de alcance alrededor del rumbo; el ángulo medio se acota entre 1 y 75 grados. */
    fun points(origin: DoubleArray, radius: Double, heading: Double, halfAngle: Double, samples: Int = 64): List<DoubleArray> {
        if (!CourseMath.valid(origin) || !radius.isFinite() || radius <= 0 || !heading.isFinite()) return emptyList()
        val half = if (halfAngle.isFinite()) halfAngle.coerceIn(1.0, 75.0) else 35.0
        val lat = Math.toRadians(origin[1])
        val lon = Math.toRadians(origin[0])
        // Meters divided by the mean Earth radius give the angular distance in radians.
        val angular = radius / 6_371_008.8
        // The sample count is clamped to 8..128 and the range is inclusive, so 64 yields 65
        // points.
        return (0..samples.coerceIn(8, 128)).map { i ->
            val bearing = Math.toRadians(heading - half + 2 * half * i / samples.coerceIn(8, 128))
            val lat2 = asin((sin(lat) * cos(angular) + cos(lat) * sin(angular) * cos(bearing)).coerceIn(-1.0, 1.0))
            val lon2 = lon + atan2(sin(bearing) * sin(angular) * cos(lat), cos(angular) - sin(lat) * sin(lat2))
            doubleArrayOf(((Math.toDegrees(lon2) + 540) % 360) - 180, Math.toDegrees(lat2))
        }
    }

    /**
     * The ratio is clamped to 0.1..0.94, giving roughly 5.7 to 70 degrees; width 1000 and radius
     * 720 give a ratio of 0.5, so 30 degrees.
     */
    fun halfAngle(radiusPixels: Double, widthPixels: Double): Double =
        Math.toDegrees(asin((widthPixels * 0.36 / max(1.0, radiusPixels)).coerceIn(0.1, 0.94)))
}
