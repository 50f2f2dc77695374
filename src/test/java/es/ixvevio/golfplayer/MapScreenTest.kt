package es.ixvevio.golfplayer

import android.app.Application
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The jobs of the map screen, on a course a guest with a bag opens from the catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class MapScreenTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val bag = listOf(
        Club("driver", "Driver", "wood", 230.0, totalDistance = 250.0),
        Club("iron7", "Hierro 7", "iron", 150.0, totalDistance = 162.0),
        Club("pw", "Wedge", "wedge", 100.0, totalDistance = 106.0),
    )

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(book: Boolean = false): PlayerState {
        val vm = ViewModelProvider(compose.activity)[PlayerState::class.java]
        compose.runOnUiThread {
            vm.explore()
            vm.update(Profile(name = "Ana", completed = true, clubs = bag, ratingCategory = "women", preferredTee = "red"))
        }
        compose.waitUntil(15_000) { vm.cards.isNotEmpty() }
        compose.runOnUiThread { vm.open(vm.cards.first { it.id == "la-vega" }, book) }
        waitFor("Hoyo 1 · Par 4")
        return vm
    }

    private fun map(): PlannerMapView = find(compose.activity.window.decorView, PlannerMapView::class.java)!!

    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    private fun touch(view: View, vararg points: DoubleArray) = compose.runOnUiThread {
        points.forEachIndexed { index, point ->
            val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(0, index * 16L, action, point[0].toFloat(), point[1].toFloat(), 0))
        }
    }

    @Test fun showsTheCourseAndPansAndZooms() {
        open()
        val map = map()
        assertTrue(map.course.bitmap != null && map.course.terrain != null)
        val zoom = map.zoom
        compose.runOnUiThread {
            val properties = arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE })
            val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 200f; y = 300f; setAxisValue(MotionEvent.AXIS_VSCROLL, -2f) })
            map.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
        }
        assertEquals(zoom / 1.18 / 1.18, map.zoom, 1e-6)
        assertTrue(map.scaleUntil > SystemClock.uptimeMillis())
        val center = map.cx to map.cy
        touch(map, doubleArrayOf(60.0, 200.0), doubleArrayOf(90.0, 260.0), doubleArrayOf(120.0, 320.0))
        assertNotEquals(center, map.cx to map.cy)
    }

    @Test fun switchesHolesAndRebuildsThePlan() {
        open()
        waitFor("2 golpes hasta el green · sin putts")
        compose.onNodeWithContentDescription("Ir al hoyo 2").performClick()
        waitFor("Hoyo 2 · Par 4")
        val map = map()
        assertEquals(2, map.hole)
        assertEquals(0.0, CourseMath.distance(map.plan[0], map.course.tees(2).first { it.set == "yellow" }.points[0]), 1e-9)
        assertEquals(0.0, CourseMath.distance(map.plan.last(), map.course.center(2)), 1e-9)
    }

    @Test fun draggedTargetIsKeptAndThePlanRecalculated() {
        val vm = open()
        waitFor("2 golpes hasta el green · sin putts")
        val map = map()
        val before = map.plan[1].clone()
        val handle = map.handle()!!
        touch(map, handle, doubleArrayOf(handle[0], handle[1] + 25), doubleArrayOf(handle[0], handle[1] + 50))
        compose.waitForIdle()
        assertTrue(CourseMath.distance(before, map.plan[1]) > 5)
        assertTrue(map.fixed.contains(map.plan[1]))
        assertEquals(0.0, CourseMath.distance(map.plan.last(), map.flagPosition), 1e-9)
        waitFor("${map.plan.size - 1} golpes hasta el green · sin putts")
        compose.runOnUiThread { vm.update(vm.profile.copy(clubs = bag.map { it.copy(distance = null, carryDistance = null) })) }
        waitFor("Añade distancias a tu bolsa para proponer golpes")
    }

    @Test fun measuresTheShotTheGreenAndAContour() {
        open()
        waitFor("Desnivel")
        compose.onNodeWithText("D").assertExists()
        compose.onNodeWithContentDescription("Distancias al green", substring = true).performClick()
        waitFor("Fondo")
        compose.onNodeWithText("GREEN · GOLPE 2").assertExists()
        val map = map()
        // A tap on the fairway, away from the targets, measures to its contour.
        touch(map, map.screen(doubleArrayOf(-3.6201, 40.3531)), map.screen(doubleArrayOf(-3.6201, 40.3531)))
        waitFor("Más lejos")
        compose.onNodeWithText("Calle 1 · desde inicio del golpe 2").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Distancia horizontal a los puntos más cercano y más lejano del contorno.", substring = true)
    }

    @Test fun carryAndRollFollowTheGameSettings() {
        val vm = open()
        compose.onNodeWithText("Juego").performClick()
        compose.onNodeWithText("Activar vuelo y rodadura").performClick()
        waitFor("Sugerido")
        val map = map()
        assertTrue(vm.flightSettings.enabled && map.flight.enabled())
        compose.onNodeWithText("Dura").performClick()
        compose.waitForIdle()
        assertEquals(PlayingBall.HARD, map.flight.settings.ball)
        val roll = map.flight.estimate(1)!!.rollout!!
        compose.onNodeWithContentDescription("Rodadura del campo: de muy lento a muy rápido")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        compose.waitForIdle()
        assertEquals(1.0, map.flight.settings.groundSpeed, 1e-6)
        assertTrue(map.flight.estimate(1)!!.rollout!! > roll)
        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("Viento").performClick()
        compose.waitForIdle()
        assertTrue(vm.flightSettings.wind && map.flight.settings.wind)
    }

    @Test fun placedFlagIsKeptPerHoleAndThePlanFollowsIt() {
        val vm = open()
        compose.onNodeWithText("Bandera").performClick()
        waitFor("Bandera · hoyo 1")
        val editor = find(ShadowDialog.getLatestDialog().window!!.decorView, FlagPlacementView::class.java)!!
        val green = map().course.green(1)!!
        // Halfway between the centre and a vertex of the green.
        val spot = doubleArrayOf((map().course.center(1)[0] + green.points[0][0]) / 2, (map().course.center(1)[1] + green.points[0][1]) / 2)
        // The flag starts at the centre and is dragged to the spot.
        touch(editor, editor.screen(map().course.center(1)), editor.screen(spot), editor.screen(spot))
        compose.onNodeWithText("Guardar").performClick()
        compose.waitForIdle()
        val map = map()
        assertTrue(map.manualFlag)
        assertEquals(0.0, CourseMath.distance(map.plan.last(), map.flagPosition), 1e-9)
        assertEquals(0.0, CourseMath.distance(spot, map.flagPosition), 0.5)
        compose.runOnUiThread { vm.hole = 2 }
        compose.waitForIdle()
        assertFalse(map.manualFlag)
        compose.runOnUiThread { vm.hole = 1 }
        compose.waitForIdle()
        assertEquals(0.0, CourseMath.distance(spot, map.flagPosition), 0.5)
    }

    @Test fun courseBookMeasuresFromTheTees() {
        open(book = true)
        compose.onNodeWithText("Barras").performClick()
        compose.onNodeWithText("Amarillas").performClick()
        waitFor("Desde barras amarillas")
        compose.onNodeWithText("A la diana").assertExists()
        assertEquals(0.0, CourseMath.distance(map().plan[0], map().course.tees(1).first { it.set == "yellow" }.points[0]), 1e-9)
        compose.onNode(isToggleable()).performClick()
        waitFor("Palo sugerido")
    }

    @Test fun layersFollowTheMapSettings() {
        val vm = open()
        compose.onNodeWithText("Capas").performClick()
        compose.onNodeWithText("Búnker").performClick()
        compose.onNodeWithText("Relieve").performClick()
        compose.waitForIdle()
        val map = map()
        assertFalse("bunker" in vm.mapSettings.visible || "bunker" in map.layers.visible)
        assertTrue(map.layers.relief)
    }
}
