/*
 * Decides whether a course point lies in rough. Qualifying mapped polygons are split into exterior
 * perimeters and surfaces, and rough means inside the course and any perimeter but outside every
 * surface.
 */
package es.ixvevio.golfplayer

class GroundSurfaceReader(private val course: CourseModel) {
    private data class Area(
        val feature: CourseModel.Feature,
        val left: Double,
        val bottom: Double,
        val right: Double,
        val top: Double,
    ) {
        /**
         * The bounding box is checked first, so GreenInRegulation.covers runs only for points near
         * the feature.
         */
        operator fun contains(p: DoubleArray): Boolean =
            p[0] in left..right &&
                p[1] in bottom..top &&
                GreenInRegulation.covers(p, feature.points)
    }

    private val areas = course.features
        .filter { it.polygon() && it.points.isNotEmpty() && it.type in listOf("fairway", "green", "water", "bunker", "ob") }
        .map { feature ->
            Area(
                feature,
                feature.points.minOf { it[0] },
                feature.points.minOf { it[1] },
                feature.points.maxOf { it[0] },
                feature.points.maxOf { it[1] },
            )
        }
    private val perimeters = areas.filter { it.feature.exterior() }
    private val surfaces = areas.filter { !it.feature.exterior() }
    /**
     * Without any mapped fairway, rough always returns false, so the roll model applies no rough
     * penalty.
     */
    private val mappedFairways = areas.any { it.feature.type == "fairway" }

    // Rough: dentro del campo (y de algún perímetro, si los hay) pero fuera de toda superficie mapeada.
    fun rough(p: DoubleArray): Boolean =
        mappedFairways && p in course &&
            (perimeters.isEmpty() || perimeters.any { p in it }) &&
            surfaces.none { p in it }
}
