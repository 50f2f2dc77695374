package es.ixvevio.golfplayer

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The scorecard of a round on La Vega's map, from MainActivity: a guest (handicap 18, yellow tees) plays and opens the card. */
@RunWith(RobolectricTestRunner::class)
// On a screen wider than 320dp Robolectric measures a wrap-content dialog twice a pass, and a
// text field in it then lays itself out without end.
@Config(sdk = [35], qualifiers = "w320dp-h914dp")
class ScorecardScreenTest : RoundOnMapTest() {
    /** Starts a round from the yellow tee of hole 1, plays it in two strokes (Driver, Putter) and finishes it. */
    private fun playHoleOne() {
        menu("+ Comenzar nueva partida"); tap("Empezar a jugar")
        hit("Driver"); hit("Putter")
        menu("Terminar hoyo 1")
    }

    @Test fun cardOfTheRoundShowsEachHoleAndSwitchesToStableford() {
        openMap()
        playHoleOne()
        menu("Partida actual")
        waitFor("Tarjeta de juego")
        // Index 18 on yellow (71.6 / 128) plays 20; hole 1 (350 m, par 4, index 7) gives one stroke: 2 − 1 − 4.
        assertTrue(shown("20") && shown("Amarillas · Masculina"))
        compose.onNodeWithContentDescription("Hoyo 1, 2* golpes, hándicap de hoyo 7, 1 golpes de ventaja").assertExists()
        assertTrue(shown("350") && shown("3 abajo") && shown("1 hoyos con resultado · provisional"))
        compose.onNodeWithContentDescription("Hoyo 2, ", substring = true).assertExists()
        assertTrue(shown("Ida · hoyos 1–9") && shown("Vuelta · hoyos 10–18"))
        tap("Stableford")
        // Par 4 in 2 with a stroke received: net eagle, 5 points.
        assertTrue(shown("5 puntos") && shown("PUNTOS STABLEFORD"))
        assertEquals("stableford", session.round(roundId())!!.getJSONObject("scorecard").getString("mode"))
        tap("Neto")
        assertTrue(shown("3 abajo"))
        assertEquals("net", session.round(roundId())!!.getJSONObject("scorecard").getString("mode"))
    }

    @Test fun settingsBeforeTheFirstShotAndLockedAfter() {
        openMap()
        menu("Tarjeta de juego")
        tap("Configurar antes de jugar")
        tap("1–9"); tap("95%")
        tap("Guardar")
        assertTrue(shown("Ida · hoyos 1–9") && !shown("Vuelta · hoyos 10–18") && shown("95 %"))
        val setup = session.state.getJSONObject("scorecardSetup")
        assertEquals("front" to 95, setup.getString("scope") to setup.getInt("allowance"))
        tap("Volver")
        // The round starts with that card; after the first shot its data stay fixed.
        playHoleOne()
        menu("Partida actual")
        assertEquals("front", session.scorecard(roundId()).getString("scope"))
        tap("Datos de esta partida · fijados")
        assertTrue(shown("Barras, categoría y hándicap quedaron fijados al empezar. Podrás elegir otros en la próxima partida."))
        compose.onNode(hasText("Rojas") and hasClickAction()).assertIsNotEnabled()
        tap("Hecho")
    }

    @Test fun handicapIndexMovesThePlayingHandicapAndStrokesReceived() {
        openMap()
        menu("Tarjeta de juego")
        tap("Revisar o corregir el hándicap y la valoración")
        // HandicapUpdate refuses an index out of +10..54; the editor stays open beside the notice.
        compose.onNode(hasText("Índice de hándicap") and hasSetTextAction()).performTextReplacement("60")
        tap("Guardar")
        assertTrue(shown("Indica un hándicap entre +10 y 54."))
        compose.onNode(hasText("Índice de hándicap") and hasSetTextAction()).performTextReplacement("36")
        tap("Guardar")
        assertEquals(ScorecardData.handicapLabel(36.0), vm.profile.handicap)
        assertEquals(36.0, session.scorecard(null).getDouble("handicapIndex"), 0.0)
        // 36 × 128 / 113 + 71.6 − 72 = 40.4: two strokes a hole, three on stroke indexes 1–4 (hole 4 is index 1).
        assertTrue(shown("40"))
        compose.onNodeWithContentDescription("Hoyo 4, — golpes, hándicap de hoyo 1, 3 golpes de ventaja").assertExists()
        compose.onNodeWithContentDescription("Hoyo 7, — golpes, hándicap de hoyo 17, 2 golpes de ventaja").assertExists()
    }

    @Test fun reviewedScoreIsKeptOnTheHole() {
        openMap()
        playHoleOne()
        menu("Partida actual")
        // Hole 2 has no strokes yet: it cannot be reviewed.
        compose.onNodeWithContentDescription("Hoyo 2, ", substring = true).performScrollTo().performClick()
        assertTrue(shown("Este hoyo todavía no tiene golpes registrados."))
        compose.onNodeWithContentDescription("Hoyo 1, ", substring = true).performScrollTo().performClick()
        assertTrue(shown("2 golpes registrados. Indica el total real, incluidos putts y penalizaciones."))
        compose.onNode(hasText("Golpes totales") and hasSetTextAction()).performTextReplacement("6")
        tap("Guardar")
        assertEquals(6, RoundData.hole(session.round(roundId()), 1)!!.getJSONObject("scoreReview").getInt("total"))
        // Hole 1 is now 6 − 1 − 4: one over, net.
        assertTrue(shown("1 arriba"))
        compose.onNodeWithContentDescription("Hoyo 1, 6 golpes", substring = true).assertExists()
    }

    @Test fun backToTheMap() {
        openMap()
        menu("Tarjeta de juego")
        tap("Volver")
        assertTrue(!shown("Configurar antes de jugar"))
        compose.onNodeWithContentDescription("Menú de la partida").assertExists()
    }
}
