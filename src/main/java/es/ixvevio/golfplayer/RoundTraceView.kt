package es.ixvevio.golfplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONObject

/**
 * The shots of a round drawn over the map of one hole: a line per shot with its stroke number.
 * A tap near a line or its number selects that shot; every tap on the map also goes to the
 * listener with its coordinates, which the point editor uses to pick a point.
 */
internal class RoundTraceView(context: Context, course: CourseModel, hole: Int, tapped: Listener) :
    CourseMapView(context, course, tapped) {
    /** One drawn shot: its id, its stroke number, its start and its end (null while it is open). */
    class ShotParams(val id: String, val number: Int, val start: DoubleArray, val end: DoubleArray?)

    var shotSelected: ((String) -> Unit)? = null
    private var traced: List<ShotParams> = emptyList()
    private var selectedId: String? = null
    private var point: DoubleArray? = null
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        this.hole = hole
    }

    /**
     * Shows the shots of [hole]. Shots closed by a penalty are drawn without their end. The view
     * fits the hole when the hole changes, or always when [fit] is set.
     */
    fun show(round: JSONObject?, shots: List<JSONObject>, hole: Int, selectedId: String?, fit: Boolean, point: DoubleArray?) {
        traced = RoundStatisticsData.displayShots(round, shots).filter { it.optInt("hole") == hole }.mapNotNull { shot ->
            val start = RoundStatisticsData.point(shot, "start") ?: return@mapNotNull null
            ShotParams(shot.optString("id"), PenaltyData.number(round, shots, shot), start, RoundStatisticsData.point(shot, "end"))
        }
        this.selectedId = selectedId
        this.point = point
        if (fit || hole != this.hole) {
            this.hole = hole
            if (initialized) fitHole(hole)
        }
        invalidate()
    }

    override fun tapped(p: DoubleArray) {
        // The nearest line within 24 dp of the tap, on screen, is the one selected.
        val at = screen(p)
        traced.filter { it.end != null }
            .map { it to distanceToLine(at, screen(it.start), screen(it.end!!)) }
            .filter { it.second <= dp(24f) }
            .minByOrNull { it.second }
            ?.let { shotSelected?.invoke(it.first.id) }
        super.tapped(p)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        pen.strokeCap = Paint.Cap.ROUND
        pen.typeface = Typeface.DEFAULT_BOLD
        pen.textSize = dp(12f)
        for (shot in traced) {
            val start = screen(shot.start)
            val chosen = shot.id == selectedId
            pen.style = Paint.Style.FILL
            pen.color = if (chosen) 0xFFFFE39B.toInt() else 0xFF60C7FF.toInt()
            canvas.drawCircle(start[0].toFloat(), start[1].toFloat(), dp(3f), pen)
            val end = shot.end?.let(::screen) ?: continue
            // A wide translucent pass under a thin bright line, as on the playing map.
            pen.style = Paint.Style.STROKE
            pen.color = 0x8050839B.toInt()
            pen.strokeWidth = dp(if (chosen) 6f else 3f)
            canvas.drawLine(start[0].toFloat(), start[1].toFloat(), end[0].toFloat(), end[1].toFloat(), pen)
            pen.color = if (chosen) 0xFFFFE39B.toInt() else 0xFF60C7FF.toInt()
            pen.strokeWidth = dp(if (chosen) 2.5f else 1.5f)
            canvas.drawLine(start[0].toFloat(), start[1].toFloat(), end[0].toFloat(), end[1].toFloat(), pen)
            pen.style = Paint.Style.FILL
            canvas.drawCircle(end[0].toFloat(), end[1].toFloat(), dp(3f), pen)
            // The stroke number beside the end: dark outline first, light fill over it.
            val x = end[0].toFloat() + dp(6f)
            val y = end[1].toFloat() + dp(11f)
            pen.style = Paint.Style.STROKE
            pen.color = 0xFF24566D.toInt()
            pen.strokeWidth = dp(2.5f)
            canvas.drawText("${shot.number}", x, y, pen)
            pen.style = Paint.Style.FILL
            pen.color = 0xFFE2F5FF.toInt()
            canvas.drawText("${shot.number}", x, y, pen)
        }
        // The point being edited: a white ball with a dark ring.
        point?.let(::screen)?.let {
            pen.style = Paint.Style.FILL
            pen.color = 0xFF122B22.toInt()
            canvas.drawCircle(it[0].toFloat(), it[1].toFloat(), dp(9f), pen)
            pen.color = 0xFFFFFFFF.toInt()
            canvas.drawCircle(it[0].toFloat(), it[1].toFloat(), dp(6f), pen)
        }
    }

    private fun distanceToLine(p: DoubleArray, a: DoubleArray, b: DoubleArray): Double {
        val dx = b[0] - a[0]
        val dy = b[1] - a[1]
        val length = dx * dx + dy * dy
        val t = if (length == 0.0) 0.0 else (((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / length).coerceIn(0.0, 1.0)
        return Math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy)
    }
}
