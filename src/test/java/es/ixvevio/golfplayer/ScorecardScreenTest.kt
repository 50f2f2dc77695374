package es.ixvevio.golfplayer

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The scorecard of a round played through SimulationSession on La Vega, from the yellow tees. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScorecardScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val course = CourseModel.parse(File("stubs/data/la-vega.golfcampo").readText())
    private val version = mutableIntStateOf(0)
    private val map = PlannerMapView(context, course, "test", { version.intValue++ }).apply {
        configure(1, Profile(handicap = "18", ratingCategory = "men", clubs = listOf(Club("i7", "Hierro 7", "iron", 150.0))))
    }
    private val session = SimulationSession(context, "player", course, "r1", true).also { map.simulation.attach(it) }
    private val notices = mutableListOf<String>()
    private var closed = false
    private var handicap = ""

    /** Plays [strokes] shots from the yellow tee towards the green of [hole] and finishes it. */
    private fun play(hole: Int, strokes: Int) {
        val tee = course.tees(hole).first { it.set == "yellow" }.points[0]
        val green = course.center(hole)
        repeat(strokes) { k ->
            val f = k.toDouble() / strokes
            session.record(map.clubs[0], hole, doubleArrayOf(tee[0] + (green[0] - tee[0]) * f, tee[1] + (green[1] - tee[1]) * f), System.currentTimeMillis())
        }
        session.finishHole(hole, System.currentTimeMillis())
    }

    private var shown: ActivityController<ComponentActivity>? = null

    /** Shows the card of [roundId] (null: the card set up before the first shot). */
    private fun show(roundId: String?) {
        shown?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown!!.get().setContent {
            version.intValue
            ScorecardScreen(map, session, roundId, roundId?.let(session::round), roundId?.let(session::shots).orEmpty(),
                { notices += it }, {}, {}, {}, { handicap = it }) { closed = true }
        }
    }

    private fun round(): String {
        val tee = course.tees(1).first { it.set == "yellow" }
        session.prepareGame(1, tee.id, "yellow", session.scorecard(null), false, System.currentTimeMillis())
        // Playing handicap 20: one stroke on holes 1 (index 7) and 2 (index 3). Net E and −1.
        play(1, 5); play(2, 4)
        return session.activeRound()!!.getString("id")
    }

    @Test fun cardOfTheRoundSwitchesToStablefordAndBack() {
        val id = round()
        show(id)
        compose.onNodeWithText("Tarjeta de juego").assertExists()
        compose.onNodeWithText("1 abajo").assertExists()
        compose.onNodeWithText("2 hoyos con resultado · provisional").assertExists()
        compose.onNodeWithText("Stableford").performScrollTo().performClick()
        compose.onNodeWithText("5 puntos").assertExists()
        assertEquals("stableford", session.round(id)!!.getJSONObject("scorecard").getString("mode"))
        compose.onNodeWithText("Volver").performClick()
        assertTrue(closed)
    }

    @Test fun settingsBeforeTheFirstShotAndLockedAfter() {
        show(null)
        compose.onNodeWithText("Configurar antes de jugar").performScrollTo().performClick()
        compose.onNodeWithText("1–9").performScrollTo().performClick()
        compose.onNodeWithText("Guardar").performClick()
        compose.onNodeWithText("Ida · hoyos 1–9").assertExists()
        compose.onNodeWithText("Vuelta · hoyos 10–18").assertDoesNotExist()
        assertEquals("front", session.state.getJSONObject("scorecardSetup").getString("scope"))
        val id = round()
        show(id)
        compose.onNodeWithText("Datos de esta partida · fijados").performScrollTo().performClick()
        compose.onNodeWithText("Barras, categoría y hándicap quedaron fijados al empezar. Podrás elegir otros en la próxima partida.").assertExists()
        compose.onNodeWithText("Rojas").assertIsNotEnabled()
        compose.onNodeWithText("Hecho").performClick()
        assertEquals(emptyList<String>(), notices)
    }

    @Test fun handicapUpdateMovesThePlayingHandicap() {
        show(null)
        compose.onNodeWithText("Revisar o corregir el hándicap y la valoración").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("60")
        compose.onNodeWithText("Guardar").performClick()
        assertEquals(listOf("Indica un hándicap entre +10 y 54."), notices)
        compose.onNode(hasSetTextAction()).performTextReplacement("36")
        compose.onNodeWithText("Guardar").performClick()
        assertEquals("36", handicap)
        // 36 × 128 / 113 + 71.6 − 72 = 40.4: two strokes a hole, three on stroke indexes 1–4.
        compose.onNodeWithText("40").assertExists()
        assertEquals(3, ScorecardData.card(session.scorecard(null), null, emptyList()).holes.first { it.number == 4 }.received)
    }

    @Test fun reviewedScoreIsKeptOnTheHole() {
        val id = round()
        show(id)
        compose.onNodeWithContentDescription("Hoyo 1,", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Golpes totales").performTextReplacement("6")
        compose.onNodeWithText("Guardar").performClick()
        val review = RoundData.hole(session.round(id), 1).getJSONObject("scoreReview")
        assertEquals(6, review.getInt("total"))
        // Hole 1 is now 6 − 1 − 4 = +1 net, so the round is level.
        compose.onNodeWithText("Al par").assertExists()
    }
}
