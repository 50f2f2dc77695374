/*
 * Projects bunker and water polygons to screen-space masks so that a carry arc can be tested
 * against them and tinted where it overlaps. update must run before crosses and draw, which read
 * the screen path and pixel region that update fills.
 */
package es.ixvevio.golfplayer

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Region
import kotlin.math.ceil

class CarryArcHazards(course: CourseModel) {
    private class Mask(val color: Int) {
        val world = Path()
        val screen = Path()
        val pixels = Region()
    }

    /**
     * Order matters: init writes bunkers to index 0 and water to index 1.
     */
    private val masks = listOf(Mask(BUNKER), Mask(WATER))
    private var projection: List<Double>? = null

    init {
        // Polygons with fewer than three points, and all other feature types, are skipped.
        course.features.filter { it.points.size >= 3 && (it.type == "bunker" || it.type == "water") }.forEach { feature ->
            val path = Path()
            feature.points.forEachIndexed { index, point ->
                val px = course.pixel(point)
                if (index == 0) path.moveTo(px[0].toFloat(), px[1].toFloat()) else path.lineTo(px[0].toFloat(), px[1].toFloat())
            }
            path.close()
            val mask = masks[if (feature.type == "bunker") 0 else 1]
            // Si la unión falla, el contorno se añade sin fusionar.
            if (!mask.world.op(path, Path.Op.UNION)) mask.world.addPath(path)
        }
    }

    fun update(map: PlannerMapView) {
        // View size is part of the key, so a resize also reprojects.
        val key = listOf(map.cx, map.cy, map.zoom, map.angle, map.width.toDouble(), map.height.toDouble())
        if (projection == key) return
        projection = key
        // Pre-operations apply last-first: shift by minus the center, scale, rotate, then move to
        // the view middle, so (cx, cy) lands at the screen center.
        val matrix = Matrix().apply {
            setTranslate(map.width / 2f, map.height / 2f)
            preRotate(Math.toDegrees(map.angle).toFloat())
            preScale(map.zoom.toFloat(), map.zoom.toFloat())
            preTranslate(-map.cx.toFloat(), -map.cy.toFloat())
        }
        val clip = Region(0, 0, map.width, map.height)
        masks.forEach {
            it.world.transform(matrix, it.screen)
            it.pixels.setPath(it.screen, clip)
        }
    }

    fun crosses(measure: PathMeasure, from: Float, to: Float): Boolean {
        // About one sample per unit of length; from 10 to 13.5 gives 4 steps and 5 points,
        // including both ends.
        val samples = ceil((to - from).coerceAtLeast(1f)).toInt()
        val point = FloatArray(2)
        for (i in 0..samples) {
            if (measure.getPosTan(from + (to - from) * i / samples, point, null) &&
                masks.any { it.pixels.contains(point[0].toInt(), point[1].toInt()) }
            ) return true
        }
        return false
    }

    fun draw(canvas: Canvas, arc: Path, paint: Paint, alpha: Int) {
        masks.forEach { mask ->
            if (mask.screen.isEmpty) return@forEach
            // Save and restore keep each mask's clip from narrowing the next one.
            canvas.save()
            canvas.clipPath(mask.screen)
            paint.color = mask.color
            // Alpha is set after color because setting the color replaces the alpha.
            paint.alpha = alpha
            canvas.drawPath(arc, paint)
            canvas.restore()
        }
    }

    companion object {
        const val BUNKER = 0xFFFFA24A.toInt()
        const val WATER = 0xFFFF5B5B.toInt()
    }
}
