/*
 * Plays rounds through the map UI, using the helpers of RoundOnMapTest. Each test opens La Vega's
 * map as a guest, usually starts a round with start, and plays with hit; openMap must come first
 * because the helpers read the map it stores. After each menu action the tests check the session's
 * shots, active round and hole statuses, and the simulation's position and walking state. Together
 * they cover the start dialog, simulated hits and stopping a walk, GPS fixes that wait for
 * accuracy, finishing and reopening holes with undo, pausing and finishing a round, penalties and
 * a refused action.
 */
package es.ixvevio.golfplayer

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Rounds on the map, from MainActivity: a guest with a bag opens La Vega's map and plays it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class RoundsTest : RoundOnMapTest() {
    /** Starts a round on [hole] from the menu's start dialog. */
    private fun start(map: PlannerMapView, hole: Int = 1) {
        // The dialog starts on hole 1; for another hole its selector "1" is opened and the label
        // is built with the course's par, so it matches the shown text.
        menu("+ Comenzar nueva partida")
        if (hole != 1) { tap("1"); tap("Hoyo $hole - Par ${map.course.par(hole)}") }
        tap("Empezar a jugar")
    }

    @Test fun startDialogBeginsTheRoundOnTheChosenHoleAndTee() {
        val map = openMap()
        menu("+ Comenzar nueva partida")
        // The category and tee come from the guest profile that openMap stores (men, yellow).
        assertTrue(shown("Empezar simulación") && shown("Masculina") && shown("Amarillas"))
        tap("1"); tap("Hoyo 2 - Par ${map.course.par(2)}"); tap("Empezar a jugar")
        // The prepared start records the chosen hole and tee set and is marked confirmed.
        val prepared = map.simulation.session!!.preparedStart()!!
        assertEquals(2 to "yellow", prepared.optInt("hole") to prepared.optString("teeSet"))
        assertTrue(prepared.optBoolean("confirmed"))
        assertEquals(2, map.hole)
        // The golfer stands on hole 2's yellow tee.
        assertEquals(0.0, CourseMath.distance(map.simulation.position, map.course.tees(2).first { it.set == "yellow" }.points[0]), 1e-6)
    }

    @Test fun simulatedHitRecordsClubAndDistanceWalksAndStops() {
        val map = openMap()
        start(map)
        // A copy keeps the tee fixed for measuring, whatever later happens to position.
        val tee = map.simulation.position.clone()
        hit("Driver")
        assertEquals("driver", map.simulation.session!!.shots().single().optString("clubId"))
        // The walk ended on target 1; the open shot measures from the tee to there.
        assertFalse(map.simulation.walking)
        val distance = CourseMath.distance(tee, map.simulation.position)
        // The bounds are loose around the Driver's 230 m carry and 250 m total in the bag.
        assertTrue(distance in 150.0..260.0)
        assertTrue(shown("· ${Math.round(distance)} m"))
        // "Detener paseo" stops the next walk short of its target.
        tap("Elegir palo ▾"); tap("Putter")
        // Each step of the walk redraws the map, and a running clock would walk it to its end.
        compose.mainClock.autoAdvance = false
        // One frame starts the walk without letting it reach its target.
        tap("Golpear\naquí"); compose.mainClock.advanceTimeByFrame()
        assertTrue(map.simulation.walking)
        tap("Detener\npaseo")
        compose.mainClock.autoAdvance = true
        assertFalse(map.simulation.walking)
        // The golfer stopped more than 0.5 m from walkEnd, so the walk was cut short.
        assertTrue(CourseMath.distance(map.simulation.position, map.simulation.walkEnd) > 0.5)
        val shots = map.simulation.session!!.shots()
        // The first shot keeps the tee-to-stop distance measured above, now that the second shot
        // has been recorded.
        assertEquals(distance, shots[0].optDouble("distanceMeters"), 0.01)
        assertEquals("putter", shots[1].optString("clubId"))
    }

    @Test fun gpsRoundTakesFixesAndCapturesTheShot() {
        // Location and notification permissions are granted so that the GPS mode and its service
        // can start without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val map = openMap()
        menu("Usar GPS real")
        assertFalse(map.simulation.isSimulated)
        assertTrue(map.gps.running)
        start(map)
        // A confirmed start keeps the GPS warm in the foreground service.
        assertEquals(GolfLocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val tee = map.course.tees(1).first { it.set == "yellow" }.points[0]
        // Waits one second, then injects a fix on hole 1's yellow tee with the given accuracy and
        // lets the main looper handle it.
        fun fix(accuracy: Float) {
            idle(Duration.ofSeconds(1))
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                longitude = tee[0]; latitude = tee[1]; this.accuracy = accuracy
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
            })
            idle()
        }
        fix(8f)
        assertNotNull(map.simulation.position)
        // Under GPS there is no simulated walk, so no time is spent after the hit.
        hit("Driver", Duration.ZERO)
        // With a ±8 m fix the hit waits to refine its accuracy and records nothing yet.
        assertTrue(shown("Afinando precisión · 20 s · ±8 m", substring = true))
        assertTrue(map.simulation.session!!.shots().isEmpty())
        fix(3f)
        // A ±3 m fix completes the capture, and 3 m becomes the shot's start accuracy.
        assertTrue(shown("Golpe registrado · ±3 m"))
        val shot = map.simulation.session!!.shots().single()
        assertEquals("gps" to 3.0, shot.optString("source") to shot.optDouble("startAccuracyMeters"))
        menu("Volver a la simulación")
        assertTrue(map.simulation.isSimulated)
        assertFalse(map.gps.running)
    }

    @Test fun finishReopenPlayAnotherHoleAndUndo() {
        val map = openMap()
        start(map)
        hit("Driver"); hit("Putter")
        // A copy of the flag is taken before the finish changes the map's state.
        val flag = map.flagPosition.clone()
        menu("Terminar hoyo 1")
        val session = map.simulation.session!!
        // The flag is where the last putt ended; play moves on to hole 2.
        assertEquals(0.0, CourseMath.distance(CourseModel.coord(session.shots().last().getJSONArray("end")), flag), 1e-9)
        assertEquals("completed", RoundData.hole(session.activeRound(), 1)!!.optString("status"))
        assertEquals(2, map.hole)
        // Going back to the finished hole 1 shows it as a preview; reopening and then playing it
        // leaves the preview and resumes hole 1.
        compose.onNodeWithContentDescription("Ir al hoyo 1").performClick(); compose.waitForIdle()
        assertTrue(map.simulation.preview())
        menu("Reabrir hoyo 1")
        assertEquals("playing", RoundData.hole(session.activeRound(), 1)!!.optString("status"))
        menu("Jugar este hoyo (1)")
        assertFalse(map.simulation.preview())
        assertEquals(1, session.resumeHole())
        // Undo removes the putt and leaves only the drive.
        menu("Golpes por hoyo"); tap("Deshacer último golpe del hoyo")
        assertEquals("driver", session.shots().single().optString("clubId"))
    }

    @Test fun roundMenuPausesResumesAndFinishesAfterConfirmation() {
        val map = openMap()
        start(map)
        hit("Driver")
        val session = map.simulation.session!!
        menu("Pausar")
        // Pausing leaves no active round; the menu then offers the interrupted round, which is
        // resumed as "En juego".
        assertNull(session.activeRound())
        menu()
        assertTrue(shown("Sin cierre manual"))
        tap("Reanudar partida interrumpida")
        assertEquals("En juego", roundStatus(session.activeRound()!!))
        menu("Finalizar")
        assertTrue(shown("¿Finalizar esta partida?"))
        // Cancelling the confirmation keeps the round active.
        tap("Cancelar")
        assertNotNull(session.activeRound())
        tap("Finalizar"); tap("Terminar ronda")
        assertNull(session.activeRound())
        assertEquals("completed", session.roundSummary.optString("status"))
        menu()
        // No hole was finished, so the saved round is listed with 0 holes, and opening it shows
        // its card.
        assertTrue(shown("Recorridos guardados") && shown("${roundLabel(session.roundSummary)} · 0 hoyos"))
        tap("${roundLabel(session.roundSummary)} · 0 hoyos")
        assertTrue(shown("Tarjeta de juego"))
    }

    // The penalty form holds a text field, which lays itself out without end on a wider screen here.
    @Config(qualifiers = "w320dp-h914dp")
    @Test fun penaltiesAreAddedAndRemovedAndCountedInTheHoleScore() {
        val map = openMap()
        start(map)
        hit("Driver"); hit("Putter")
        val session = map.simulation.session!!
        val roundId = session.activeRound()!!.getString("id")
        // The gross score of hole 1, read from the scorecard built from the session's card, round
        // and shots.
        fun gross() = ScorecardData.card(session.scorecard(roundId), session.round(roundId), session.shots(roundId)).holes.first { it.number == 1 }.gross
        menu("Penalidades")
        assertTrue(shown("No hay penalidades en esta partida."))
        tap("Añadir penalidad"); tap("Golpe 1"); tap("Bola perdida"); tap("+2 golpes"); tap("Guardar")
        assertTrue(shown("Hoyo 1 · +2 · Bola perdida"))
        tap("Cerrar")
        menu()
        assertTrue(shown("Públicas 1 · grupo 0"))
        tap("Terminar hoyo 1")
        // Two strokes plus the two-stroke penalty give 4; once the penalty is removed, 2.
        assertEquals(4, gross())
        menu("Penalidades"); tap("Editar"); tap("Quitar")
        assertTrue(shown("No hay penalidades en esta partida."))
        assertEquals(2, gross())
    }

    @Test fun aRefusedChangeShowsItsNotice() {
        // No round is started, so nothing is interrupted.
        openMap()
        // Nothing is interrupted: the session refuses and the menu's notice says why.
        menu("Reanudar partida interrumpida")
        assertTrue(shown("No hay ninguna partida interrumpida."))
    }
}
