/*
 * Tests RoundStatisticsData.calculate on a hand-built round of three holes and seven shots. It
 * checks how first shots are grouped by club, the figures for each finished hole, and how
 * penalties and stored reviews change a hole. A review is bound to a fingerprint of the round, its
 * shots and the hole, so it applies only while those are unchanged.
 */
package es.ixvevio.golfplayer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RoundStatisticsDataTest {
    /**
     * With meters null the shot has no end, distance or endOnOwnGreen; with fairway null
     * endOnOwnFairway is left out. Every end is (0, 0), so the figures come from these flags and
     * not from geometry.
     */
    private fun shot(id: String, hole: Int, club: String, meters: Double?, fairway: Boolean?, green: Boolean, startGreen: Boolean = false) =
        JSONObject().put("id", id).put("roundId", "r").put("hole", hole).put("clubId", club).put("clubName", club)
            .put("startOnOwnGreen", startGreen).put("statsVersion", 1).apply {
                if (meters != null) put("end", JSONArray(listOf(0.0, 0.0))).put("distanceMeters", meters).put("endOnOwnGreen", green)
                if (fairway != null) put("endOnOwnFairway", fairway)
            }

    /**
     * Holes 1 to 3 have pars 4, 3 and 4; holes 1 and 2 are completed and hole 3 is still playing.
     */
    private fun round(vararg penalties: JSONObject) = JSONObject().put("id", "r").put("penalties", JSONArray(penalties.toList()))
        .put("holes", JSONArray((1..3).map { JSONObject().put("number", it).put("par", if (it == 2) 3 else 4).put("status", if (it < 3) "completed" else "playing") }))

    /**
     * Hole 1: drive on the fairway, iron onto the green, one putt holed (3). Hole 2: iron short,
     * wedge on, one putt holed (3 on a par 3). Hole 3: a single shot with no end.
     */
    private val shots = listOf(
        shot("a", 1, "Driver", 210.0, true, false), shot("b", 1, "Hierro 7", 140.0, false, true),
        shot("c", 1, "Putter", 4.0, false, true, startGreen = true).put("holedOut", true),
        shot("d", 2, "Hierro 7", 150.0, null, false), shot("e", 2, "Wedge", 20.0, false, true),
        shot("f", 2, "Putter", 3.0, false, true, startGreen = true).put("holedOut", true),
        shot("g", 3, "Hierro 7", null, null, false),
    )

    @Test fun departuresGroupByClubAndHolesGiveTheirFigures() {
        val stats = RoundStatisticsData.calculate(JSONObject(), round(), shots)
        // First shot of each hole only, most used club first; a shot without an end has no distance.
        assertEquals(listOf("Hierro 7" to 2, "Driver" to 1), stats.departures.map { it.name to it.uses })
        // Hierro 7 opened holes 2 and 3, but only hole 2's shot has a distance, so the list is
        // just 150.
        assertEquals(listOf(150.0), stats.departures[0].distances)
        // Only completed holes count as finished, so hole 3 is left out.
        assertEquals(listOf(1, 2), stats.finished.map { it.number })
        val (one, two) = stats.finished
        // On the par 4 the green came on stroke 2, so gir holds, and recovered is null because
        // there was nothing to recover.
        assertEquals(listOf(3, true, true, 1, null), listOf(one.total, one.gir, one.fairway, one.putts, one.recovered))
        // Par 3 missed in one: no fairway figure, recovered with a par.
        assertEquals(listOf(3, false, null, 1, true), listOf(two.total, two.gir, two.fairway, two.putts, two.recovered))
    }

    @Test fun penaltiesAndReviewsChangeTheHole() {
        // A one-stroke water penalty is tied to shot a, the tee shot on hole 1.
        val water = JSONObject().put("id", "p").put("hole", 1).put("shotId", "a").put("kind", "water").put("strokes", 1)
        val round = round(water)
        val hole = RoundStatisticsData.calculate(JSONObject(), round, shots).holes.first()
        // The tee shot went into the water: no fairway, and the green came on stroke 3.
        assertEquals(listOf(4, false, false, 1), listOf(hole.total, hole.gir, hole.fairway, hole.putts))

        // The review's fingerprint matches the current round and shots, so its putts of 2 override
        // the computed 1; gir is stored as JSON null.
        val review = JSONObject().put("fingerprint", RoundStatisticsData.fingerprint(round, shots, 1)).put("putts", 2).put("gir", JSONObject.NULL)
        RoundData.hole(round, 1).put("statReview", review)
        assertEquals(2, RoundStatisticsData.calculate(JSONObject(), round, shots).holes.first().putts)
        // A shot added later makes the review stale.
        val more = shots + shot("h", 1, "Putter", null, null, false, startGreen = true)
        // With the review stale, putts is null, not the reviewed 2.
        assertEquals(null, RoundStatisticsData.calculate(JSONObject(), round, more).holes.first().putts)
    }
}
