package es.ixvevio.golfplayer

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Estadísticas of a guest whose rounds were recorded on this phone by SimulationSession.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class StatisticsScreenTest : ShellTest() {
    private val driver = Club("driver", "Driver", "wood", 230.0)
    private val iron = Club("iron7", "Hierro 7", "iron", 150.0)
    private val wedge = Club("pw", "Wedge", "wedge", 100.0)
    private val putter = Club("putter", "Putter", "putter")
    private fun course(id: String) = CourseModel.parse(File("stubs/data/$id.golfcampo").readText())
    private fun session(course: CourseModel, simulated: Boolean = true) = SimulationSession(app, PlayerRepository.GUEST, course, "1", simulated)
    private fun at(x: Double, y: Double) = doubleArrayOf(x, y)
    private val start = 1_699_956_800_000L

    private fun home() {
        PlayerRepository(app).apply { isGuest = true; saveProfile(Profile(name = "Ana", step = 2, completed = true, ratingCategory = "women", preferredTee = "red", clubs = listOf(driver, iron, wedge, putter))) }
        launch()
        tab("Estadísticas")
    }
    // La Vega's hole 1 (par 4): the green in two, two putts, the first measured to the flag.
    private fun SimulationSession.greenInTwoOnLaVega(vega: CourseModel) {
        record(driver, 1, vega.tees(1)[0].points[0], start)
        record(iron, 1, at(-3.619952, 40.353689), start + 60_000)
        record(putter, 1, at(-3.619966, 40.354948), start + 120_000, Double.NaN, null, vega.center(1))
        record(putter, 1, at(-3.620080, 40.354990), start + 150_000)
        finishHole(1, start + 180_000)
    }
    // La Vega's hole 2 (par 4) from the rough into the bunker, out to the green and one putt.
    private fun SimulationSession.bunkerOnLaVega(vega: CourseModel) {
        record(driver, 2, vega.tees(2)[0].points[0], start + 300_000)
        record(iron, 2, at(-3.618800, 40.354800), start + 360_000)
        record(wedge, 2, at(-3.619100, 40.353350), start + 420_000)
        record(putter, 2, at(-3.619300, 40.353350), start + 480_000)
        finishHole(2, start + 540_000)
    }
    // Los Pinos from [time]: hole 1 with the iron in the water (one penalty stroke), hole 2 left
    // after the tee shot, the round finished.
    private fun SimulationSession.waterOnLosPinos(pinos: CourseModel, time: Long) {
        record(driver, 1, pinos.tees(1)[0].points[0], time)
        record(iron, 1, at(-3.890850, 40.525200), time + 60_000)
        PenaltyData.save(this, activeRound()!!.getString("id"), null, 1, shots().last().getString("id"), "water", 1, "", null, time + 100_000)
        record(wedge, 1, at(-3.890800, 40.526000), time + 120_000)
        record(putter, 1, at(-3.890800, 40.526430), time + 180_000)
        finishHole(1, time + 240_000)
        record(iron, 2, pinos.tees(2)[0].points[0], time + 300_000)
        finishRound(time + 360_000)
    }
    // La Vega's two holes, the round still going, and Los Pinos the next day.
    private fun twoRounds() = session(course("la-vega")).apply { greenInTwoOnLaVega(course); bunkerOnLaVega(course) }.rounds()[0] to
        session(course("los-pinos")).apply { waterOnLosPinos(course, start + 86_400_000) }.rounds()[0]
    private fun tile(value: String, label: String) = compose.onNode(hasText(value) and hasAnySibling(hasText(label))).assertExists()

    @Test fun withoutRecordedShotsTheEmptyScreen() {
        home()
        waitFor("Cada vuelta,\nun poco mejor.")
        compose.onAllNodesWithText("—").assertCountEquals(4)
        click("GPS real")
        waitFor("Cada vuelta,\nun poco mejor.")
    }

    @Test fun recordedRoundsGiveTheirFiguresAllTogetherAndRoundByRound() {
        // La Vega, simulated: hole 1 (par 4) on the fairway and the green in two, two putts; hole 2
        // (par 4) from the rough into the bunker, out to the green and one putt.
        val vega = course("la-vega")
        val first = session(vega).apply { greenInTwoOnLaVega(vega); bunkerOnLaVega(vega); finishRound(start + 600_000) }
        // Los Pinos, simulated, an hour later.
        val pinos = course("los-pinos")
        val second = session(pinos).apply { waterOnLosPinos(pinos, start + 3_600_000) }
        // La Vega with the phone's GPS: hole 3 (par 3) on the green from the tee, two putts.
        session(vega, false).apply {
            record(iron, 3, vega.tees(3)[0].points[0], start + 7_200_000)
            record(putter, 3, at(-3.618680, 40.353520), start + 7_260_000)
            record(putter, 3, at(-3.618580, 40.353500), start + 7_300_000)
            finishHole(3, start + 7_340_000)
        }
        // A record that can no longer be read is left out and said so.
        session(course("costa-mar")).file.baseFile.writeText("{")

        // The tee shots that reached an end, and the first putt measured to the flag, as recorded.
        val shots = first.state.getJSONArray("shots").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } +
            second.state.getJSONArray("shots").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val drives = shots.filter { it.optBoolean("firstOfHole") && it.has("distanceMeters") }.map { it.getDouble("distanceMeters") }
        assertEquals(3, drives.size)
        val putt = CourseMath.distance(at(-3.619966, 40.354948), vega.center(1)).roundToInt()

        home()
        waitFor("2 partidas · 3 hoyos terminados · 13 golpes")
        compose.onNodeWithText("Algún registro de golpes no se ha podido leer y no se incluye.").assertExists()
        tile("33 %", "Greens en regulación")
        tile("67 %", "Calles alcanzadas")
        tile(ScorecardData.decimal(1.3), "Putts por hoyo")
        tile("50 %", "Recuperaciones")
        tile("100 %", "Recuperaciones desde búnker")
        tile("$putt m", "Primer putt medio")
        tile("${drives.average().roundToInt()} m", "Salida media")
        tile("1", "Golpes de penalización")
        compose.onNode(hasText("3 salidas · ${drives.average().roundToInt()} m") and hasAnySibling(hasText("Driver"))).assertExists()
        compose.onNode(hasText("1 salida · —") and hasAnySibling(hasText("Hierro 7"))).assertExists()
        // Round by round, the latest first.
        val date = first.rounds()[0].getString("date")
        assertEquals(listOf("Golf Los Pinos · $date", "Club de Golf La Vega · $date"),
            compose.onAllNodes(hasText(" · $date", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() })
        listOf(
            "Hoyo 1 · par 4 · 5 golpes*" to "GIR no · Calle sí · Putts 1 · 1 de penalización",
            "Hoyo 2 · par 4 · sin resultado*" to "GIR — · Calle — · Putts —",
            "Hoyo 1 · par 4 · 4 golpes*" to "GIR sí · Calle sí · Putts 2",
            "Hoyo 2 · par 4 · 4 golpes*" to "GIR no · Calle no · Putts 1",
        ).forEach { (hole, figures) -> compose.onNode(hasText(hole) and hasText(figures)).assertExists() }

        click("GPS real")
        waitFor("1 partidas · 1 hoyos terminados · 3 golpes")
        tile("100 %", "Greens en regulación")
        tile("—", "Calles alcanzadas")
        compose.onNode(hasText("Hoyo 3 · par 3 · 3 golpes*") and hasText("GIR sí · Calle — · Putts 2")).assertExists()
    }

    // The review holds a text field, which lays itself out without end on a wider screen here.
    @Config(qualifiers = "w320dp-h914dp")
    @Test fun aFinishedHoleIsReviewedFromItsRound() {
        val vega = course("la-vega")
        session(vega).apply { greenInTwoOnLaVega(vega); finishRound(start + 240_000) }
        home()
        click("Hoyo 1 · par 4 · 4 golpes*")
        waitFor("Revisar hoyo 1")
        compose.onNodeWithText("Putts (vacío: automático)").performTextReplacement("3")
        click("No")
        click("Guardar")
        waitFor("GIR no · Calle sí · Putts 3")
        click("GIR no · Calle sí · Putts 3")
        click("Volver a automático")
        waitFor("GIR sí · Calle sí · Putts 2")
    }

    // Two rounds on two courses: each round's own statistics, opened from its map's round menu and
    // from its scorecard, and back to the tab with both together. The review's text field wants the
    // narrower screen.
    @Config(qualifiers = "w320dp-h914dp")
    @Test fun eachRoundsStatisticsFromItsMap() {
        val (vega, pinos) = twoRounds()
        home()
        tab("Campos"); click("Club de Golf La Vega"); click("Abrir el mapa")
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Menú de la partida").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menú de la partida").performClick()
        click("Estadísticas de partida")
        waitFor("${vega.getString("date")} · 2 hoyos terminados · 8 golpes")
        tile("50 %", "Greens en regulación"); tile("3", "Putts totales"); tile("0", "Golpes de penalización")
        compose.onNode(hasText("2 salidas", substring = true) and hasAnySibling(hasText("Driver"))).assertExists()
        compose.onNodeWithText("mínima", substring = true).assertExists()
        compose.onNodeWithText("Con GIR 2 · sin GIR 1").assertExists()
        compose.onNodeWithText("Par 4 · 2 hoyos · media 4").assertExists()
        // The shot map, hole by hole: four shots each, one with only the tee shots.
        waitFor("Hoyo 1 · 4 golpes")
        click("Solo salidas"); waitFor("Hoyo 1 · 1 golpe")
        click("›"); waitFor("Hoyo 2 · 1 golpe")
        // A hole reviewed here, as on the tab.
        click("Hoyo 1 · par 4 · 4 golpes*"); compose.onNodeWithText("Putts (vacío: automático)").performTextReplacement("3"); click("Guardar")
        waitFor("GIR sí · Calle sí · Putts 3"); tile("4", "Putts totales")
        click("Volver")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Solo salidas").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Menú de la partida").performClick()
        click("Estadísticas de partida"); click("Todas las partidas")
        waitFor("2 partidas · 3 hoyos terminados · 13 golpes")
        // Los Pinos' saved round, from its scorecard.
        tab("Campos"); compose.onNodeWithText("Buscar campo…").performTextReplacement("Pinos"); click("Golf Los Pinos"); click("Abrir el mapa")
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Menú de la partida").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menú de la partida").performClick()
        click("${roundLabel(pinos)} · 1 hoyos"); click("Abrir estadística y mejoras")
        waitFor("${pinos.getString("date")} · 1 hoyos terminados · 5 golpes")
        tile("1", "Putts totales"); tile("1", "Golpes de penalización")
        compose.onNodeWithText("Par 4 · 1 hoyos · media 5").assertExists()
        compose.onNodeWithText("Área de penalización · 1 de penalización").assertExists()
    }

    @Test fun theHistoryFilteredByCourseDateAndRound() {
        val (vega, pinos) = twoRounds()
        home()
        waitFor("2 partidas · 3 hoyos terminados · 13 golpes")
        compose.onNode(hasText("mínima", substring = true) and hasAnySibling(hasText("Driver"))).assertExists()
        tile("4", "Putts totales")
        click("Campo: Todos ▾"); click("Golf Los Pinos")
        waitFor("1 partidas · 1 hoyos terminados · 5 golpes")
        tile("1", "Putts totales")
        click("Campo: Golf Los Pinos ▾"); click("Todos")
        // A day: from and to the same date.
        click("Desde: Todas ▾"); click(vega.getString("date")); click("Hasta: Todas ▾"); click(vega.getString("date"))
        waitFor("1 partidas · 2 hoyos terminados · 8 golpes")
        click("Desde: ${vega.getString("date")} ▾"); click("Todas"); click("Hasta: ${vega.getString("date")} ▾"); click("Todas")
        click("Partida: Todas ▾"); click("Golf Los Pinos · ${roundLabel(pinos)}")
        waitFor("1 partidas · 1 hoyos terminados · 5 golpes")
    }
}
