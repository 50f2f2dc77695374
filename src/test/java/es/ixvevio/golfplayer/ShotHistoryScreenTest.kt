package es.ixvevio.golfplayer

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import kotlin.math.abs
import kotlin.math.roundToLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shot history of a round on La Vega's map, from MainActivity and the round menu: Driver and Putter on hole 1. */
@RunWith(RobolectricTestRunner::class)
// On a screen wider than 320dp Robolectric measures a wrap-content dialog twice a pass, and a
// text field in it then lays itself out without end.
@Config(sdk = [35], qualifiers = "w320dp-h914dp")
class ShotHistoryScreenTest : RoundOnMapTest() {
    /** A guest with the bag opens La Vega from Campos, starts a round, hits Driver and Putter and opens the history. */
    private fun playAndOpenHistory() {
        openMap()
        menu("+ Comenzar nueva partida"); tap("Empezar a jugar")
        hit("Driver"); hit("Putter")
        menu("Golpes por hoyo")
    }

    @Test fun listsTheRoundShotsPerHoleAndTracesThem() {
        playAndOpenHistory()
        waitFor("Golpes por hoyo")
        val first = session.shots(roundId())[0]
        val surface = { key: String -> SimulationSession.surfaceName(first.getJSONObject(key)) }
        assertTrue(shown("Golpe 1 · Driver") && shown("Golpe 2 · Putter"))
        assertTrue(shown("${first.getDouble("distanceMeters").roundToLong()} m · ${surface("startSurface")} → ${surface("endSurface")}"))
        tap("Ver en mapa")
        // The hole fills the map: its tee and green inside the view, at least half its height apart.
        val trace = traces().single()
        val (tee, green) = listOf(trace.course.tees(1).first().points[0], trace.course.center(1)).map(trace::screen)
        assertTrue(listOf(tee, green).all { it[0] in 0.0..trace.width.toDouble() && it[1] in 0.0..trace.height.toDouble() })
        assertTrue(abs(tee[1] - green[1]) >= trace.height / 2.0)
        tap("Ver lista")
        assertTrue(shown("Golpe 1 · Driver"))
    }

    @Test fun movingAShotStartMovesTheLinkedEndBeforeIt() {
        playAndOpenHistory()
        val (driver, putt) = session.shots(roundId())
        compose.onAllNodesWithContentDescription("Editar")[1].performClick(); compose.waitForIdle()
        assertTrue(shown("Editar golpe 2"))
        tap("Ajustar inicio")
        assertTrue(shown("¿Desde dónde golpeaste?") && shown("Actualizar también la llegada del golpe 1, que comparte este punto."))
        val from = RoundStatisticsData.point(putt, "start")!!
        val moved = doubleArrayOf(from[0] + 0.0002, from[1])
        touch(compose, traces().last(), moved)
        tap("Guardar")
        assertTrue(shown("Cambios guardados."))
        val (a, b) = session.shots(roundId())
        val start = RoundStatisticsData.point(b, "start")!!
        assertTrue(CourseMath.distance(start, moved) < 2)
        assertEquals(0.0, CourseMath.distance(RoundStatisticsData.point(a, "end")!!, start), 1e-9)
        assertEquals(CourseMath.distance(RoundStatisticsData.point(driver, "start")!!, start), a.getDouble("distanceMeters"), 1e-6)
        assertNotNull(b.optJSONObject("originalRecord"))
        // The shot list shows the new distance of the driver.
        assertTrue(shown("${a.getDouble("distanceMeters").roundToLong()} m · ", substring = true))
    }

    @Test fun penaltyAddedFromTheHistoryCountsInTheRound() {
        playAndOpenHistory()
        compose.onAllNodesWithContentDescription("Editar")[0].performClick(); compose.waitForIdle()
        tap("Añadir penalización")
        assertTrue(shown("Añadir penalidad"))
        tap("Área de penalización")
        tap("Guardar")
        assertTrue(shown("Penalidad: +1 · Área de penalización") && shown("Golpe 3 · Putter"))
        assertEquals(1, PenaltyData.total(session.round(roundId()), 1))
        tap("Cerrar")
        // The round menu counts it, and its penalties screen lists it.
        menu("Penalidades")
        assertTrue(shown("Hoyo 1 · +1 · Área de penalización"))
    }
}
