/*
 * Robolectric UI tests of the map screen, opened by a guest with a three-club bag from the Campos
 * tab. The Compose UI is driven through labels and text. The PlannerMapView is found by walking
 * the window's view tree, then read for its zoom, centre, plan, flag and flight estimate, or fed
 * synthetic MotionEvents. Shadows of NFC, location, permissions and the main looper let the tests
 * inject tags, GPS fixes and the passing of time. Several tests also read the settings classes
 * back from the phone after the screen changes them.
 */
package es.ixvevio.golfplayer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowDialog

/** The jobs of the map screen, on a course a guest with a bag opens from the Campos tab. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class MapScreenTest : ShellTest() {
    /**
     * Carry and total for each club, so the plan and the flight estimates have distances to work
     * with.
     */
    private val bag = listOf(
        Club("driver", "Driver", "wood", 230.0, totalDistance = 250.0),
        Club("iron7", "Hierro 7", "iron", 150.0, totalDistance = 162.0),
        Club("pw", "Wedge", "wedge", 100.0, totalDistance = 106.0),
    )

    /**
     * Saves a completed guest profile before launching, then opens La Vega through the given
     * button. It waits for hole 1's header, so every test starts on hole 1.
     */
    private fun open(button: String = "Abrir el mapa", handicap: String = "", clubs: List<Club> = bag) {
        PlayerRepository(app).run { isGuest = true; saveProfile(Profile(name = "Ana", handicap = handicap, step = 2, completed = true, clubs = clubs, ratingCategory = "women", preferredTee = "red")) }
        launch()
        click("Club de Golf La Vega")
        click(button)
        waitFor("Hoyo 1 · Par 4")
    }

    /**
     * onActivity runs on the main thread. The decor view is captured there and searched once the
     * call returns.
     */
    private fun map(): PlannerMapView { var view: View? = null; scenario.onActivity { view = it.window.decorView }; return find(view!!, PlannerMapView::class.java)!! }

    /**
     * Depth-first search that returns the first view of the given type, or null when there is
     * none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /**
     * Sends one gesture on the UI thread, 16 ms apart: the first point is DOWN, the last UP, and
     * any in between MOVE. With two points there is no MOVE. With one point, index 0 matches
     * first, so only DOWN is sent.
     */
    private fun touch(view: View, vararg points: DoubleArray) = compose.runOnUiThread {
        points.forEachIndexed { index, point ->
            val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(0, index * 16L, action, point[0].toFloat(), point[1].toFloat(), 0))
        }
    }
    /**
     * Waits for the status line of a plan with the given number of shots.
     */
    private fun plan(shots: Int) = waitFor("$shots golpes hasta el green · sin putts")
    /** Starts a simulated round on hole 1 from the round menu and picks [club] for the first shot. */
    private fun choose(club: String) {
        compose.onNodeWithContentDescription("Menú de la partida").performClick()
        click("+ Comenzar nueva partida"); click("Empezar a jugar"); click("Elegir palo ▾"); click(club)
        compose.waitForIdle()
    }

    @Test fun showsTheCourseAndPansAndZooms() {
        open()
        val map = map()
        // Both the course bitmap and the terrain are loaded once the map is showing.
        assertTrue(map.course.bitmap != null && map.course.terrain != null)
        val zoom = map.zoom
        compose.runOnUiThread {
            val properties = arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE })
            // A mouse wheel event with a vertical scroll of -2 at (200, 300).
            val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 200f; y = 300f; setAxisValue(MotionEvent.AXIS_VSCROLL, -2f) })
            map.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
        }
        // The assertion expects the zoom divided by 1.18 twice for this scroll: a zoom of 1.0
        // becomes about 0.718.
        assertEquals(zoom / 1.18 / 1.18, map.zoom, 1e-6)
        // The scale bar shows while the zoom changes.
        assertTrue(map.scaleUntil > SystemClock.uptimeMillis())
        val center = map.cx to map.cy
        // A three-point drag across the map moves its centre.
        touch(map, doubleArrayOf(60.0, 200.0), doubleArrayOf(90.0, 260.0), doubleArrayOf(120.0, 320.0))
        assertNotEquals(center, map.cx to map.cy)
    }

    @Test fun switchesHolesAndRebuildsThePlan() {
        open()
        // With this bag, hole 1 is planned in two shots.
        plan(2)
        compose.onNodeWithContentDescription("Ir al hoyo 2").performClick()
        waitFor("Hoyo 2 · Par 4")
        val map = map()
        assertEquals(2, map.hole)
        // Hole 2's plan starts on the yellow tee and ends at the green's centre.
        assertEquals(0.0, CourseMath.distance(map.plan[0], map.course.tees(2).first { it.set == "yellow" }.points[0]), 1e-9)
        assertEquals(0.0, CourseMath.distance(map.plan.last(), map.course.center(2)), 1e-9)
        // Switching back shows hole 1's header again.
        compose.onNodeWithContentDescription("Ir al hoyo 1").performClick()
        waitFor("Hoyo 1 · Par 4")
    }

    @Test fun draggedTargetIsKeptAndThePlanRecalculated() {
        open()
        plan(2)
        val map = map()
        // A copy of the first target, kept to measure how far the drag moved it.
        val before = map.plan[1].clone()
        val handle = map.handle()!!
        // Drags the target handle 50 px down, in two steps of 25 px.
        touch(map, handle, doubleArrayOf(handle[0], handle[1] + 25), doubleArrayOf(handle[0], handle[1] + 50))
        compose.waitForIdle()
        assertTrue(CourseMath.distance(before, map.plan[1]) > 5)
        // The dragged target is kept in fixed, and the rebuilt plan still ends at the flag.
        assertTrue(map.fixed.contains(map.plan[1]))
        assertEquals(0.0, CourseMath.distance(map.plan.last(), map.flagPosition), 1e-9)
        // The status count follows the new plan, one shot per leg: 3 points make 2 shots.
        plan(map.plan.size - 1)
        // A bag without distances gets no plan, and says why.
        compose.runOnUiThread { vm.update(vm.profile.copy(clubs = bag.map { it.copy(distance = null, carryDistance = null, totalDistance = null) })) }
        waitFor("Añade distancias a tu bolsa para proponer golpes")
    }

    @Test fun measuresTheShotTheGreenAndAContour() {
        open()
        waitFor("Distancia")
        // Opens the green distances, whose panel header refers to shot 2.
        compose.onNodeWithContentDescription("Distancias al green", substring = true).performClick()
        waitFor("Fondo")
        compose.onNodeWithText("GREEN · GOLPE 2").assertExists()
        val map = map()
        // A tap on the fairway, away from the targets, measures to its contour.
        touch(map, map.screen(doubleArrayOf(-3.6201, 40.3531)), map.screen(doubleArrayOf(-3.6201, 40.3531)))
        waitFor("Más lejos")
        // The contour row is clicked through its semantics action, and its explanation is then
        // awaited for up to 15 s.
        compose.onNodeWithText("Calle 1 · desde inicio del golpe 2").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Distancia horizontal a los puntos más cercano y más lejano del contorno.", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun carryAndRollFollowTheGameSettings() {
        open()
        click("Juego")
        // Turning on flight and roll in the Juego settings must reach both the view model and the
        // map's flight model.
        click("Activar vuelo y rodadura")
        waitFor("Sugerido")
        val map = map()
        assertTrue(vm.flightSettings.enabled && map.flight.enabled())
        click("Dura")
        compose.waitForIdle()
        // "Dura" selects the hard ball.
        assertEquals(PlayingBall.HARD, map.flight.settings.ball)
        // The rollout before the ground slider moves, kept for comparison.
        val roll = map.flight.estimate(1)!!.rollout!!
        compose.onNodeWithContentDescription("Rodadura del campo: de muy lento a muy rápido")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        compose.waitForIdle()
        assertEquals(1.0, map.flight.settings.groundSpeed, 1e-6)
        assertTrue(map.flight.estimate(1)!!.rollout!! > roll)
        // ⚙ reopens the settings to reach the wind switch.
        click("⚙")
        click("Viento")
        compose.waitForIdle()
        assertTrue(vm.flightSettings.wind && map.flight.settings.wind)
        // Kept on the phone: the ground per course, the rest for every course.
        assertEquals(1.0, GroundSpeed.read(app, "la-vega"), 1e-6)
        assertTrue(FlightRollSettings.read(app).let { it.enabled && it.wind && it.ball == PlayingBall.HARD })
    }

    @Test fun placedFlagIsKeptPerHoleAndThePlanFollowsIt() {
        open()
        click("Bandera")
        waitFor("Bandera · hoyo 1")
        // The flag editor lives in a dialog window, so it is found under that dialog's decor view
        // rather than the activity's.
        val editor = find(ShadowDialog.getLatestDialog().window!!.decorView, FlagPlacementView::class.java)!!
        val map = map()
        val green = map.course.green(1)!!
        // Halfway between the centre and a vertex of the green; the flag starts at the centre and is dragged there.
        val spot = doubleArrayOf((map.course.center(1)[0] + green.points[0][0]) / 2, (map.course.center(1)[1] + green.points[0][1]) / 2)
        // The drag starts on the centre, where the flag begins, and ends with two events on the
        // spot.
        touch(editor, editor.screen(map.course.center(1)), editor.screen(spot), editor.screen(spot))
        click("Guardar")
        compose.waitForIdle()
        assertTrue(map.manualFlag)
        assertEquals(0.0, CourseMath.distance(map.plan.last(), map.flagPosition), 1e-9)
        // The placed flag is within half a metre of the spot, allowing for the trip through screen
        // pixels.
        assertEquals(0.0, CourseMath.distance(spot, map.flagPosition), 0.5)
        // Setting the hole on the view model switches the map. Hole 2 has no manual flag, and
        // returning to hole 1 brings back the one placed.
        compose.runOnUiThread { vm.hole = 2 }
        compose.waitForIdle()
        assertFalse(map.manualFlag)
        compose.runOnUiThread { vm.hole = 1 }
        compose.waitForIdle()
        assertEquals(0.0, CourseMath.distance(spot, map.flagPosition), 0.5)
    }

    @Test fun courseBookMeasuresFromTheTeesWithClubSuggestions() {
        open("Libro del campo")
        click("Barras")
        click("Amarillas")
        // Choosing the yellow tees starts hole 1's plan exactly on the yellow tee.
        waitFor("Desde barras amarillas")
        compose.onNodeWithText("A la diana").assertExists()
        assertEquals(0.0, CourseMath.distance(map().plan[0], map().course.tees(1).first { it.set == "yellow" }.points[0]), 1e-9)
        // onNode needs a single match, so this is the only toggleable node; turning it on shows
        // the suggested club.
        compose.onNode(isToggleable()).performClick()
        waitFor("Palo sugerido")
        // From GPS once allowed: a fix on the fairway starts the plan.
        click("GPS")
        waitFor("Desde tu ubicación")
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        // The permission request the screen made is read from the shadow, so it can be answered
        // with the same code and permissions, all granted.
        val asked = shadowOf(activity!!).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider is enabled before any fix is sent.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        scenario.onActivity {
            @Suppress("DEPRECATION") it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        compose.runOnUiThread {
            // A fix accurate to 5 m, stamped with the current times, on a point of hole 1's
            // fairway.
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                longitude = -3.6201; latitude = 40.3531; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        compose.waitForIdle()
        // The plan now starts exactly at the fix.
        assertEquals(0.0, CourseMath.distance(map().plan[0], doubleArrayOf(-3.6201, 40.3531)), 1e-9)
    }

    @Test fun holeHeaderOpensTheHoleSummary() {
        // Handicap 10 on the red tees gives a playing handicap of 12: one stroke on hole 1 (index 7).
        open(handicap = "10")
        choose("Hierro 7")
        // Plays the first shot at the shown target.
        click("Golpear\naquí")
        // Advances the main looper by 13 s, so the timed steps of the simulated shot run before
        // the session is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        val map = map()
        // single() requires exactly one recorded shot; its start is read back as a coordinate.
        val start = CourseModel.coord(map.simulation.session!!.shots().single().getJSONArray("start"))
        // The flag at the back of the green, off the length from the tee.
        compose.runOnUiThread { assertTrue(map.placeFlag(doubleArrayOf(-3.620123, 40.355010))) }
        click("Hoyo 1 · Par 4")
        waitFor("Golpes 1 · Penalidades 0 · Total 1")
        listOf("Par 4 · Hándicap del hoyo 7", "Barras: Rojas", "Longitud oficial: 301 m", "★ Recibes 1 golpe de ventaja",
            "Desde el primer golpe a la bandera: ${Math.round(CourseMath.distance(start, map.flagPosition))} m")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun panelShowsTheSuggestedAndTheChosenClubsEffort() {
        open()
        waitFor("Palo sugerido")
        val map = map()
        // Effort is the first leg's length as a share of the club's carry, rounded: a 207 m leg
        // with the 230 m driver gives 90 %.
        fun percent(club: Club) = Math.round(CourseMath.distance(map.plan[0], map.plan[1]) / club.distance!! * 100)
        compose.onNodeWithContentDescription("Palo sugerido: Driver, ", substring = true).assertExists()
        waitFor("${percent(bag[0])} %")
        // Before a round no club is chosen, so only the suggestion shows.
        assertTrue(compose.onAllNodesWithText("Palo elegido").fetchSemanticsNodes().isEmpty())
        choose("Wedge")
        // The wedge's 100 m carry is shorter than this leg, so it is marked out of reach along
        // with its own percentage, while the suggestion stays on the driver.
        compose.onNodeWithContentDescription("Palo elegido: Wedge, Fuera de alcance, ${percent(bag[2])} por ciento", substring = true).assertExists()
        compose.onNodeWithContentDescription("Palo sugerido: Driver, ", substring = true).assertExists()
        waitFor("${percent(bag[0])} %")
    }

    @Test fun layersFollowTheMapSettings() {
        open()
        click("Capas")
        click("Búnker")
        click("Relieve")
        compose.waitForIdle()
        val map = map()
        // Búnker hides bunkers in both the settings and the map. Relieve turns relief on, and that
        // is saved on the phone.
        assertFalse("bunker" in vm.mapSettings.visible || "bunker" in map.layers.visible)
        assertTrue(map.layers.relief && MapSettings.read(app).relief)
    }

    @Test fun windOfTheCourseInTheChosenUnitAndRefreshed() {
        // A wind of 6 m/s from 270° shows as 21.6 km/h, since 6 × 3.6 = 21.6.
        backend.weather.speed = 6.0; backend.weather.direction = 270.0
        open()
        waitFor("Viento 21.6 km/h · viene de 270°")
        click("Capas"); click("Unidad del viento: Kilómetros/h ▾"); click("Metros/s"); click("Cerrar")
        // Tapping the wind label, now in m/s, opens its details.
        click("Viento 6.0 m/s · viene de 270°")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Viento estimado de la zona · a 10 m de altura", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Without the service a fresh query keeps the saved value, and says so.
        backend.weather.stop()
        click("Actualizar")
        waitFor("Sin conexión · dato guardado")
        // The label still shows the saved 6.0 m/s.
        compose.onNodeWithText("Viento 6.0 m/s · viene de 270°").assertExists()
    }

    @Test fun fillAndWindLayerSettingsAreKeptAfterARestart() {
        open()
        click("Capas")
        // Fill goes to 0 and wind opacity to 0.8, then the unit to knots; each must survive
        // closing and reopening the screen.
        slide("Relleno", 0f); slide("Opacidad del viento", .8f)
        click("Unidad del viento: Kilómetros/h ▾"); click("Nudos")
        scenario.close(); open()
        // The fill is read straight from the map's layers after the restart.
        assertEquals(0f, map().layers.fill)
        click("Capas")
        waitFor("Relleno · 0 %"); waitFor("Opacidad del viento · 80 %"); waitFor("Unidad del viento: Nudos ▾")
        slide("Relleno", .5f)
        // Changing the fill again shows that the saved value is updated on later changes too.
        scenario.close(); open()
        assertEquals(.5f, map().layers.fill)
        click("Capas"); waitFor("Relleno · 50 %")
    }
    @Test fun landingModeOfAShotChangesItsEstimate() {
        open()
        click("Juego"); click("Activar vuelo y rodadura")
        click("Sugerido")
        // In auto mode the ball is left to roll, so the estimate is labelled flight plus roll.
        compose.waitUntil(15_000) { shows("Auto · dejar rodar") }
        assertTrue(shows("(vuelo + rodada)") && !shows("Suponemos que se frena"))
        click("Frenar")
        compose.waitUntil(15_000) { shows("Frenar en el objetivo") }
        compose.onNode(hasText("Frenar") and isSelectable()).assertIsSelected()
        // Braking at the target removes the roll from the label and explains the assumption.
        assertTrue(shows("(vuelo)\n") && shows("Suponemos que se frena junto al primer bote"))
        // With braking chosen, hole 1's estimate has zero rollout.
        assertEquals(0.0, map().flight.estimate(1)!!.rollout!!, 0.0)
    }
    @Test fun playerControlShowsItsModeAndATagReadOnTheMapPreparesItsClub() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Location and notification permissions are granted before the map opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Only the iron carries the tag id 04A1B2C3.
        open(clubs = bag.map { if (it.id == "iron7") it.copy(nfcTagId = "04A1B2C3") else it })
        // The first tap puts the simulated player on the tee; before a round the control leaves the camera where it is.
        click("Jugador"); waitFor("SIM"); waitFor("Elegir palo ▾")
        val map = map()
        // Pans the map first, so any later camera move would change the centre.
        touch(map, doubleArrayOf(60.0, 200.0), doubleArrayOf(90.0, 260.0), doubleArrayOf(120.0, 320.0))
        val center = map.cx to map.cy
        click("Jugador"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // With no round running, the second tap on Jugador leaves the centre where the pan put it.
        assertEquals(center, map.cx to map.cy)
        // The iron's tag read with the map's NFC control prepares the iron.
        val nfc = { activity: MainActivity -> Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(activity)) }
        scenario.onActivity { nfc(it).setEnabled(true) }
        click("NFC")
        waitFor("Listo para leer la etiqueta de tu palo.")
        // A tag that no club carries is told apart, and the same dialog goes on reading.
        val unknown = ironTag(byteArrayOf(9, 8, 7, 6))
        scenario.onActivity { nfc(it).dispatchTagDiscovered(unknown) }
        // The unknown tag adds a line above the reader prompt, and the dialog keeps reading.
        waitFor("Esta etiqueta no está asignada a ningún palo de tu bolsa.\nListo para leer la etiqueta de tu palo.")
        val tag = ironTag()
        scenario.onActivity { nfc(it).dispatchTagDiscovered(tag) }
        waitFor("Hierro 7 ▾")
        // Reading the iron's tag prepares that club for the simulated player.
        assertEquals("iron7", map.simulation.preparedClub.id)
        click("Partida"); click("Usar GPS real")
        // Switching the round to real GPS changes the player control's mode to REAL.
        waitFor("REAL")
    }

    /**
     * True when any node's text contains the given text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Moves a slider, found by its content description, to a fraction from 0 to 1, then waits for
     * the UI to settle.
     */
    private fun slide(label: String, value: Float) {
        compose.onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        compose.waitForIdle()
    }
}
