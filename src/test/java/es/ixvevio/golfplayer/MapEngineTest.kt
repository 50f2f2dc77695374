/*
 * Checks of the routing and flight rules behind the map, run under Robolectric only to obtain a
 * Context. RoutePlanner and CourseMath are called directly on points given as [longitude,
 * latitude]. PlannerMapView is built off screen for the La Vega fixture and configured for hole 1
 * with a bag, so its plan, status and flight estimates can be read without any activity.
 */
package es.ixvevio.golfplayer

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the map jobs rest on: routes, the plan per club and the carry-and-roll estimate. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MapEngineTest {
    /**
     * Three clubs with carry and total, plus a putter with no distance, which must never count
     * toward reach.
     */
    private val bag = listOf(
        Club("driver", "Driver", "wood", 230.0, totalDistance = 250.0),
        Club("iron7", "Hierro 7", "iron", 150.0, totalDistance = 162.0),
        Club("pw", "Wedge", "wedge", 100.0, totalDistance = 106.0),
        Club("putter", "Putter", "putter"),
    )

    /**
     * Each call parses the fixture again and passes a no-op as the view's last argument, so maps
     * in one test do not share a course.
     */
    private fun map(clubs: List<Club> = bag): PlannerMapView {
        val course = CourseModel.parse(File("stubs/data/la-vega.golfcampo").readText())
        return PlannerMapView(ApplicationProvider.getApplicationContext(), course, "test", {}).apply {
            configure(1, Profile(clubs = clubs))
        }
    }

    @Test fun routeFollowsItsBendsBetweenTwoPoints() {
        // a to b runs north and b to c runs east, so the route has a single bend at b.
        val a = doubleArrayOf(-3.62, 40.35); val b = doubleArrayOf(-3.62, 40.352); val c = doubleArrayOf(-3.618, 40.352)
        val route = listOf(a, b, c)
        val first = CourseMath.distance(a, b)
        assertEquals(first + CourseMath.distance(b, c), RoutePlanner.length(route), 1e-6)
        // Walking exactly the first leg lands on b. A distance far past the end is clamped to c.
        assertEquals(0.0, CourseMath.distance(b, RoutePlanner.at(route, first)), 0.01)
        assertEquals(0.0, CourseMath.distance(c, RoutePlanner.at(route, 5000.0)), 0.01)
        // A point beside the bend projects onto it.
        assertEquals(first, RoutePlanner.progress(route, doubleArrayOf(-3.6199, 40.3521)), 10.0)
        val onSecondLeg = doubleArrayOf(-3.619, 40.352)
        // From a to c the bend is kept, giving 3 points. Starting on the second leg leaves only 2.
        assertEquals(3, RoutePlanner.between(route, a, c).size)
        assertEquals(2, RoutePlanner.between(route, onSecondLeg, c).size)
        // The driver counts only where it is allowed; putters and clubs without distance never.
        assertEquals(150.0, RoutePlanner.reach(bag, false), 0.0)
        assertEquals(230.0, RoutePlanner.reach(bag, true), 0.0)
        // For 210 m, without the driver the longest allowed club (the iron) is suggested even
        // though it falls short. With the driver allowed, the driver is suggested.
        assertEquals("iron7", RoutePlanner.suggestion(bag, 210.0, false).id)
        assertEquals("driver", RoutePlanner.suggestion(bag, 210.0, true).id)
    }

    @Test fun planPerClubReachesTheGreenWithinEachClub() {
        val map = map()
        assertEquals("2 golpes hasta el green · sin putts", map.status())
        // Each leg stays within its club's carry, plus 0.05 m of slack, and the last point is
        // exactly the flag.
        assertTrue(CourseMath.distance(map.plan[0], map.plan[1]) <= 230.05)
        assertTrue(CourseMath.distance(map.plan[1], map.plan[2]) <= 150.05)
        assertEquals(0.0, CourseMath.distance(map.plan.last(), map.flagPosition), 1e-9)
        // With every club's distance cleared, the status explains that there is no plan.
        assertEquals("Añade distancias a tu bolsa para proponer golpes",
            map(bag.map { it.copy(distance = null) }).status())
    }

    @Test fun carryAndRollFollowWindAndGround() {
        val map = map()
        val now = System.currentTimeMillis()
        fun estimate(wind: Double, ground: Double): FlightEstimate {
            // Each call sets new flight settings and a fresh WindData stamped with now, so the
            // estimates differ only in wind direction and ground speed.
            map.flight.configure(FlightRollSettings(enabled = true, wind = true, groundSpeed = ground))
            map.setLayers(map.layers, WindData(8.0, wind, null, now / 1000, now))
            return map.flight.estimate(1)!!
        }
        // Hole 1 runs north: wind from the north is against the ball.
        val against = estimate(0.0, 0.5); val behind = estimate(180.0, 0.5)
        assertTrue(against.ratio!! > behind.ratio!!)
        // With the same headwind, ground speed 1.0 gives more rollout than 0.0.
        assertTrue(estimate(0.0, 1.0).rollout!! > estimate(0.0, 0.0).rollout!!)
    }
}
