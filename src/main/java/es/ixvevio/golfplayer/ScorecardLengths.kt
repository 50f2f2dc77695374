/*
 * Estimates a hole's playing length for the scorecard by stretching the official card distance
 * along a mapped tee-to-green route. basis captures the official meters for a tee set together
 * with a route polyline. adjusted rescales that capture to where the player actually started. real
 * finds the hole's first shot and its stored or freshly built basis, and sum totals the per-hole
 * results for display.
 */
package es.ixvevio.golfplayer

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object ScorecardLengths {
    // The map only supplies the route shape; the official length comes from the saved course card.
    @JvmStatic
    fun basis(course: CourseModel, config: JSONObject, hole: Int, tee: String): JSONObject? {
        // Reads courseCard.meters[hole - 1][tee]; a missing, non-numeric or non-positive value
        // gives no basis.
        val official = config.optJSONObject("courseCard")?.optJSONArray("meters")
            ?.optJSONObject(hole - 1)?.opt(tee).let(ScorecardData::number)?.takeIf { it > 0.0 } ?: return null
        val start = course.tees(hole).firstOrNull { it.set == tee && it.points.isNotEmpty() }
            ?.points?.firstOrNull() ?: return null
        val green = course.center(hole) ?: return null
        val configuredRoute = course.holes.optJSONObject(hole - 1)?.optString("teeRouteId")
        // A route whose id matches the hole's teeRouteId is chosen; otherwise the first route
        // feature for the hole is used.
        val route = course.features.filter { it.type == "route" && it.hole == hole }
            .let { all -> all.firstOrNull { it.id == configuredRoute } ?: all.firstOrNull() }
        val points = buildList {
            add(start.copyOf())
            // Only the route's interior points are kept, because the tee start and the green
            // centre replace its ends. A two-point route or no route adds nothing, which gives a
            // straight tee-to-green line.
            if ((route?.points?.size ?: 0) > 2) route?.points.orEmpty().drop(1).dropLast(1)
                .forEach { add(it.copyOf()) }
            add(green.copyOf())
        }
        return JSONObject().put("official", official).put("teeSet", tee)
            .put("route", JSONArray(points.map(::JSONArray)))
    }

    fun adjusted(basis: JSONObject?, start: DoubleArray?): Double? {
        if (basis == null || !CourseMath.valid(start)) return null
        val points = basis.optJSONArray("route") ?: return null
        val route = (0 until points.length()).mapNotNull { index -> points.optJSONArray(index)
            ?.let { runCatching { CourseModel.coord(it) }.getOrNull() }?.takeIf(CourseMath::valid) }
        // Every stored point must parse and be valid, so one bad point rejects the whole basis.
        if (route.size != points.length() || route.size < 2) return null
        val official = basis.opt("official").let(ScorecardData::number)?.takeIf { it > 0.0 } ?: return null
        val full = RoutePlanner.length(route)
        // Official length plus the route distance from start to green, minus the full route
        // length. For example, official 350, route 330 and remaining 300 give 320.
        val add = official + RoutePlanner.length(RoutePlanner.between(route, start!!, route.last())) - full
        return add.takeIf { it.isFinite() && it > 0.0 }
    }

    fun real(
        course: CourseModel,
        config: JSONObject,
        shots: List<JSONObject>,
        hole: Int,
        tee: String,
    ): Double? {
        val first = shots.firstOrNull { it.optInt("hole") == hole } ?: return null
        val start = first.optJSONArray("start")?.let { runCatching { CourseModel.coord(it) }.getOrNull() }
        // A basis saved on the shot takes precedence over one rebuilt from the current course and
        // config.
        return adjusted(first.optJSONObject("lengthBasis") ?: basis(course, config, hole, tee), start)
    }

    fun sum(values: List<Double?>, unit: String): String {
        val estimates = values.filterNotNull()
        if (estimates.isEmpty()) return "—"
        val rounded = Planner.shown(estimates.sum(), unit).roundToInt().toString()
        // An asterisk marks a total from which some holes are missing.
        return if (estimates.size == values.size) rounded else "$rounded*"
    }
}
