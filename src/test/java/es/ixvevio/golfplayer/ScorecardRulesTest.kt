package es.ixvevio.golfplayer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The scorecard's rules: points, playing handicap, strokes by stroke index, ratings, recovery. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScorecardRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val snapshotNotices = SnapshotNotices()

    private val course by lazy { CourseModel.parse(File("stubs/data/la-vega.golfcampo").readText()) }

    @Test fun stablefordPointsAndPlayingHandicap() {
        // Par 4 with a stroke received: 5 scores 2 points, 9 scores none rather than less.
        assertEquals(2, ScorecardData.points(4, 5, 1))
        assertEquals(0, ScorecardData.points(4, 9, 1))
        // 10.4 × 125 / 113 + 71.2 − 72 = 10.70: 11 at 100 %, 10.17 → 10 at 95 %; nine holes use half.
        assertEquals(11, ScorecardData.playing(10.4, 125.0, 71.2, 72, 18, 100))
        assertEquals(10, ScorecardData.playing(10.4, 125.0, 71.2, 72, 18, 95))
        assertEquals(5, ScorecardData.playing(10.4, 125.0, 35.6, 36, 9, 100))
    }

    @Test fun strokesReceivedFollowTheStrokeIndexWithinTheHolesPlayed() {
        // Index 18 on the yellow tees (71.6 / 128, par 72) plays 20: one stroke a hole, two on
        // stroke indexes 1 and 2 (holes 4 and 12).
        val config = ScorecardData.create(course, "18", "yellow")
        val all = ScorecardData.card(config, null, emptyList())
        assertEquals(20, all.playing)
        assertEquals(listOf(4, 12), all.holes.filter { it.received == 2 }.map { it.number })
        assertTrue(all.holes.all { it.received in 1..2 })
        // On the back nine, without a nine-hole rating, half of index 20 (10) is spread over ranks
        // 1–9 of that nine: hole 12 (index 2) gets two, hole 10 (index 8) one.
        val back = ScorecardData.card(JSONObject(config.toString()).put("scope", "back").put("handicapIndex", 20), null, emptyList())
        assertEquals(10, back.playing)
        assertEquals((10..18).toList(), back.holes.map { it.number })
        assertEquals(2, back.holes.first { it.number == 12 }.received)
        assertEquals(1, back.holes.first { it.number == 10 }.received)
        // A plus handicap gives strokes back on the easiest holes.
        assertEquals(-1, ScorecardData.received(-3, 16, 18))
        assertEquals(0, ScorecardData.received(-3, 15, 18))
    }

    @Test fun ratingReadsWhatTheSettingsWrite() {
        val config = ScorecardData.create(course, "12,4", "yellow")
        var saved: JSONObject? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { ScorecardSettings(config, { saved = it }, {}) }
        compose.onNodeWithText("Rojas").performClick()
        compose.onNode(isToggleable() and hasAnySibling(hasText("Introducir valoración del club"))).performScrollTo().performClick()
        compose.onNodeWithText("Valoración").performTextReplacement("70,1")
        compose.onNodeWithText("Slope").performTextReplacement("131")
        compose.onNodeWithText("Guardar").performClick()
        val card = saved!!
        assertEquals("red", card.optString("teeSet"))
        val rating = ScorecardData.rating(card)!!
        assertEquals(70.1, rating.getDouble("courseRating"), 1e-9)
        assertEquals(131, rating.getInt("slopeRating"))
        assertEquals(70.1, ScorecardData.card(card, null, emptyList()).rating!!, 1e-9)
        // The entered rating belongs to its tee, category and scope only.
        assertNull(ScorecardData.rating(JSONObject(card.toString()).put("scope", "front")))
    }

    @Test fun recoveryFillsOnlyWhatTheSavedCardLacks() {
        val saved = ScorecardData.create(course, "12", "yellow")
        saved.getJSONArray("courseHoles").getJSONObject(0).remove("par")
        saved.getJSONObject("courseCard").getJSONArray("meters").put(1, JSONObject().put("yellow", 400))
        saved.getJSONObject("courseCard").put("ratings", JSONArray())
        val resolved = ScorecardRecovery.resolve(saved, course)
        assertTrue(resolved.optBoolean("completedFromCourse"))
        assertEquals(4, ScorecardData.par(resolved, 1, "yellow"))
        val meters = resolved.getJSONObject("courseCard").getJSONArray("meters").getJSONObject(1)
        assertEquals(400, meters.getInt("yellow"))
        assertEquals(334, meters.getInt("red"))
        assertEquals(71.6, ScorecardData.rating(resolved)!!.getDouble("courseRating"), 1e-9)
        // A complete card is left as it was, and one of another course is not touched.
        assertFalse(ScorecardRecovery.resolve(ScorecardData.create(course, "12", "yellow"), course).has("completedFromCourse"))
        val other = JSONObject(saved.toString()).put("courseId", "otro")
        assertFalse(ScorecardRecovery.resolve(other, course).has("completedFromCourse"))
    }
}
