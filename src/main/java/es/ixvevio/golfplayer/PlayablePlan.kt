/*
 * Turns a route into shot waypoints: plan walks forward along the route, choosing for each shot
 * the farthest route point a club can land on, then adds the target. blocked rules out landing
 * spots, and the helpers use the flight model when it is enabled and plain club distance
 * otherwise.
 */
package es.ixvevio.golfplayer

import kotlin.math.max

object PlayablePlan {
    /**
     * A point is blocked when it is off the course, out of bounds, or inside any water or bunker
     * feature.
     */
    @JvmStatic fun blocked(course: CourseModel, point: DoubleArray): Boolean {
        if (!course.contains(point) || course.outOfBounds(point) != null) return true
        return course.features.any { it.type in listOf("water", "bunker") && it.covers(point) }
    }

    /**
     * Routes under two points give an empty list; otherwise the result runs from a copy of the
     * first point to a copy of the last, at most 81 points.
     */
    @JvmStatic fun plan(map: PlannerMapView, route: List<DoubleArray>, tee: Boolean): List<DoubleArray> {
        if (route.size < 2) return emptyList()
        val out = mutableListOf(route.first().clone())
        val target = route.last()
        val total = RoutePlanner.length(route)
        var done = 0.0
        while (out.size < 80) {
            val from = out.last()
            // Driver is allowed, and sorted first, only on the opening tee shot of a hole that is
            // not par 3.
            val off = tee && out.size == 1 && map.course.par(map.hole) != 3
            val options = map.clubs.filter { it.kind != "putter" && (off || it.id != "driver") && it.distance.let { d -> d != null && d.isFinite() && d > 0.0 } }
                .sortedWith(compareByDescending<Club> { if (off && it.id == "driver") 1 else 0 }
                    .thenByDescending { clubs -> planReference(map, from, clubs, target) })
            // Stops once any club reaches the target, since the target is appended after the loop.
            if (options.isEmpty() || options.any { planReaches(map, from, it, target) }) break
            var point: DoubleArray? = null
            var location = done
            for (club in options) {
                val maxReach = planReference(map, from, club, target)
                if (!maxReach.isFinite() || maxReach < 1.0) continue
                // Steps back 2 units from full reach, down to 80% of it: reach 200 tries 200, 198,
                // down to 160.
                var distance = minOf(total - done - 1.0, maxReach)
                while (distance >= 0.8 * maxReach && distance > 3.0) {
                    val candidate = RoutePlanner.at(route, done + distance)!!
                    if (planReaches(map, from, club, candidate)) {
                        point = candidate
                        location = done + distance
                        break
                    }
                    distance -= 2.0
                }
                if (point != null) break
            }
            if (point == null) {
                // Fallback scans down from the longest reach in 3-unit steps and accepts any club.
                var distance = minOf(total - done - 1.0, options.drop(1).fold(planReference(map, from, options.first(), target)) { m, club ->
                    maxOf(m, planReference(map, from, club, target))
                })
                while (distance > 5.0) {
                    val candidate = RoutePlanner.at(route, done + distance)
                    if (options.any { planReaches(map, from, it, candidate!!) }) {
                        point = candidate
                        location = done + distance
                        break
                    }
                    distance -= 3.0
                }
            }
            // Quits when a shot would gain under 3 units of route.
            if (point == null || location - done < 3.0) break
            out += point
            done = location
        }
        out += target.clone()
        return out
    }

    private fun planReference(map: PlannerMapView, origin: DoubleArray, c: Club, p: DoubleArray): Double =
        if (map.flight.enabled()) map.flight.capacity(c, origin, p) else c.distance ?: 0.0

    private fun planReaches(map: PlannerMapView, origin: DoubleArray, c: Club, p: DoubleArray): Boolean {
        if (blocked(map.course, p)) return false
        if (!map.flight.enabled()) return CourseMath.distance(origin, p) <= (c.distance ?: 0.0) + 0.05
        val e = map.flight.planningEstimate(c, origin, p)
        val ratio = e.ratio
        // A missing ratio, or one over 1.002, means the point is out of range.
        if (ratio == null || ratio > 1.002) return false
        val carry = e.carry ?: return false
        val bounce = FlightRollModel.point(origin, p, carry / max(0.01, e.distance))
        return !blocked(map.course, bounce)
    }
}
