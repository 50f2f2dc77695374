/*
 * Tests the shot history against a round recorded straight through SimulationSession, with no
 * MainActivity. A PlannerMapView is attached to the session, and its change callback bumps
 * version. show() reads version, so ShotHistoryScreen recomposes whenever the map reports a
 * change. Every test first records three shots with round(). It then either renders the screen in
 * a bare ComponentActivity and drives it by its texts, or calls ShotEdits and PenaltyData
 * directly. Messages the screen reports are gathered in notices, so refusals can be checked.
 */
package es.ixvevio.golfplayer

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.roundToLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shot history of a round played through SimulationSession on La Vega. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class ShotHistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * version is written from the map's callback, outside any composition; this rule lets each
     * wait for idle deliver those writes to the screen.
     */
    @get:Rule val snapshotNotices = SnapshotNotices()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The relative path is resolved against the working directory, so these tests expect to run
     * from the module root.
     */
    private val course = CourseModel.parse(File("stubs/data/la-vega.golfcampo").readText())
    /**
     * The order matters: round() and shotEditRules reach the clubs by index as driver, iron and
     * putter.
     */
    private val bag = listOf(Club("driver", "Driver", "wood", 230.0), Club("iron7", "Hierro 7", "iron", 150.0), Club("putter", "Putter", "putter"))
    private val profile = Profile(clubs = bag)
    private val version = mutableIntStateOf(0)
    /**
     * Each call of the callback increments version; editsAShotAndItsLinkedNeighbourFollows checks
     * that a saved edit made it grow.
     */
    private val map = PlannerMapView(context, course, "test", { version.intValue++ }).apply { configure(1, profile) }
    /**
     * The same constructor arguments are used again later to reopen what this session saved.
     */
    private val session = SimulationSession(context, "player", course, "r1", true).also { map.simulation.attach(it) }
    private val tee = course.tees(1).first { it.set == "yellow" }.points[0]
    private val green = course.center(1)
    /**
     * Linear interpolation from the tee to the green centre: f = 0 gives the tee, f = 1 the green,
     * and along(0.5) the midpoint of each coordinate.
     */
    private fun along(f: Double) = doubleArrayOf(tee[0] + (green[0] - tee[0]) * f, tee[1] + (green[1] - tee[1]) * f)
    private val notices = mutableListOf<String>()

    /** Driver, iron and putter on hole 1; the putt is still open. */
    private fun round(): String {
        // Increasing times keep the shots in order; each shot's start closes the one before it, so
        // the driver ends at along(0.6).
        session.record(bag[0], 1, tee, 1_000)
        session.record(bag[1], 1, along(0.6), 2_000)
        // Nothing follows the putt, so it keeps no end.
        session.record(bag[2], 1, along(0.95), 3_000)
        return session.activeRound()!!.getString("id")
    }

    private fun show() {
        // The activity is built synchronously; reading version.intValue inside setContent
        // subscribes the screen to the counter.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The last lambda receives the screen's notices, and
            // penaltiesFromTheHistoryCountInTheHole reads the latest one.
            ShotHistoryScreen(map, version.intValue, profile, null, {}, {}) { notices += it }
        }
    }

    @Test fun listsTheShotsOfEachHoleAndTracesThem() {
        val id = round()
        show()
        compose.onNodeWithText("Hoyo 1 · 3 golpes").assertExists()
        val first = session.shots(id)[0]
        val surface = { key: String -> SimulationSession.surfaceName(first.getJSONObject(key)) }
        compose.onNodeWithText("Golpe 1 · Driver").assertExists()
        compose.onNodeWithText("${first.getDouble("distanceMeters").roundToLong()} m · ${surface("startSurface")} → ${surface("endSurface")}").assertExists()
        compose.onNodeWithText("Golpe 3 · Putter").assertExists()
        // The texts "2" and "1" switch the listed hole; hole 2 has no shots yet.
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("Todavía no hay golpes en este hoyo.").assertExists()
        compose.onNodeWithText("1").performClick()
        // The map: a tap on the second line selects that shot.
        compose.onNodeWithText("Ver en mapa").performClick()
        compose.waitForIdle()
        val trace = traces().single()
        // along(0.8) lies on the segment from along(0.6) to along(0.95), which is the second shot,
        // so touching it selects that shot.
        touch(compose, trace, along(0.8))
        compose.onNodeWithText("Golpe 2 · Hierro 7").assertExists()
        compose.onNodeWithText("Editar").assertExists()
    }

    @Test fun editsAShotAndItsLinkedNeighbourFollows() {
        val id = round()
        show()
        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        compose.onNodeWithText("Editar golpe 1").assertExists()
        compose.onNodeWithText("Cambiar palo").performClick()
        // The club list keeps asking for frames under the test clock: it is stepped by hand.
        compose.mainClock.autoAdvance = false
        for (label in listOf("Hierro 7", "Guardar corrección")) {
            repeat(3) { compose.mainClock.advanceTimeByFrame() }
            compose.onNodeWithText(label).performClick()
        }
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("Cambios guardados.").assertExists()
        // The end moves to a point beside the line; the second shot starts there too.
        val moved = along(0.5).let { doubleArrayOf(it[0] + 0.0003, it[1]) }
        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        compose.onNodeWithText("Corregir dónde llegó la bola").performClick()
        compose.onNodeWithText("¿Dónde terminó el golpe?").assertExists()
        // The counter is taken before the touch so a later rise proves the save notified the map.
        val refreshed = version.intValue
        touch(compose, traces().last(), moved)
        compose.onNodeWithText("Guardar").performClick()
        val (first, second) = session.shots(id)
        val end = RoundStatisticsData.point(first, "end")!!
        assertEquals(0.0, CourseMath.distance(end, RoundStatisticsData.point(second, "start")!!), 1e-9)
        // The touch is turned back into coordinates from screen pixels, so it only lands within 2
        // m; the link, by contrast, must match exactly.
        assertTrue(CourseMath.distance(end, moved) < 2)
        assertEquals("iron7", first.getString("clubId"))
        // originalRecord keeps the club from before the first correction, even after the end was
        // edited later.
        assertEquals("driver", first.getJSONObject("originalRecord").getString("clubId"))
        assertEquals("pending", session.round(id)!!.getString("reviewStatus"))
        assertTrue(version.intValue > refreshed)
        // The statistics, read again from the saved record, follow.
        val saved = SimulationSession(context, "player", course, "r1", true)
        val stats = RoundStatisticsData.calculate(saved.round(id)!!.getJSONObject("scorecard"), saved.round(id)!!, saved.shots(id))
        assertEquals("iron7", stats.departures.single().clubId)
        // The departure distance is measured from the tee to the corrected end.
        assertEquals(CourseMath.distance(tee, end), stats.departures.single().distances.single(), 1e-6)
    }

    @Test fun penaltiesFromTheHistoryCountInTheHole() {
        val id = round()
        show()
        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        compose.onNodeWithText("Añadir penalización").performClick()
        compose.onNodeWithText("Añadir penalidad").assertExists()
        compose.onNodeWithText("Fuera de límites").performClick()
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        // The +1 raises the hole from 3 to 4 strokes, and the putt is renumbered from shot 3 to
        // shot 4.
        compose.onNodeWithText("Hoyo 1 · 4 golpes").assertExists()
        compose.onNodeWithText("Penalidad: +1 · Fuera de límites").assertExists()
        compose.onNodeWithText("Golpe 3 · Putter").assertDoesNotExist()
        compose.onNodeWithText("Golpe 4 · Putter").assertExists()
        assertEquals(1, PenaltyData.total(session.round(id), 1))
        // An infraction needs its note; the refusal is told and nothing is saved.
        compose.onAllNodesWithContentDescription("Editar")[1].performClick()
        compose.onNodeWithText("Añadir penalización").performClick()
        compose.onNodeWithText("Infracción").performClick()
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        // The refusal reaches the test only through the notice callback.
        assertEquals("Indica brevemente la infracción.", notices.last())
        compose.onNodeWithText("Cancelar").performScrollTo().performClick()
        // Removing the penalty from the first shot.
        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        // Once a penalty is attached, the first shot's landing spot is corrected from that
        // penalty.
        compose.onNodeWithText("Corregir dónde cayó · penalidad").assertExists()
        compose.onNodeWithText("Editar +1 · Fuera de límites").performClick()
        compose.onNodeWithText("Quitar").performScrollTo().performClick()
        compose.onNodeWithText("Hoyo 1 · 3 golpes").assertExists()
        assertTrue(PenaltyData.all(session.round(id)).isEmpty())
    }

    @Test fun shotEditRules() {
        val id = round()
        val (first, second) = session.shots(id)
        // This snapshot of the whole session state proves that none of the refused edits wrote
        // anything.
        val before = session.copy().toString()
        // Nothing to save, a point off the course and an unknown club change nothing.
        for (edit in listOf<() -> Unit>(
            { ShotEdits.save(session, id, first.getString("id")) },
            { ShotEdits.save(session, id, first.getString("id"), end = doubleArrayOf(0.0, 0.0)) },
            { ShotEdits.save(session, id, first.getString("id"), club = Club("x", "X", "ball")) },
        )) assertTrue(runCatching(edit).isFailure)
        assertEquals(before, session.copy().toString())
        // Unlinked, the second shot's start moves alone: the first keeps its end and loses its link.
        ShotEdits.save(session, id, second.getString("id"), start = along(0.55), linkStart = false, now = 5)
        val (a, b) = session.shots(id)
        assertEquals(0.0, CourseMath.distance(RoundStatisticsData.point(a, "end")!!, along(0.6)), 1e-9)
        assertFalse(a.has("nextShotId"))
        assertEquals("edited", a.getString("closedBy"))
        assertEquals("manual", b.getString("startLocationQuality"))
        // The distance is recomputed from the new start, along(0.55), to the putt's position,
        // along(0.95).
        assertEquals(CourseMath.distance(along(0.55), along(0.95)), b.getDouble("distanceMeters"), 1e-6)
        assertNotNull(b.optJSONObject("originalRecord"))
        // The end of a shot with a ball incident is corrected from its penalty.
        PenaltyData.save(session, id, null, 1, b.getString("id"), "water", 1, "", null, 6)
        // After that, a direct change to its end is refused, and the message points to the penalty
        // instead.
        val refused = runCatching { ShotEdits.save(session, id, b.getString("id"), end = along(0.9)) }.exceptionOrNull()
        assertEquals("Corrige la caída aproximada desde la penalidad de este golpe.", refused?.message)
    }
}
