package es.ixvevio.golfplayer

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * A guest with a Driver and a Putter opens La Vega's map from Campos and plays through the map's
 * own controls and round menu.
 */
abstract class RoundOnMapTest : ShellTest() {
    protected val bag = listOf(Club("driver", "Driver", "wood", 230.0, totalDistance = 250.0), Club("putter", "Putter", "putter"))
    protected lateinit var map: PlannerMapView
    protected val session get() = map.simulation.session!!

    /** Signs in as a guest with the bag, opens La Vega from Campos and gives its map. */
    protected fun openMap(): PlannerMapView {
        val profile = Profile(name = "Ana", handicap = "18", clubs = bag, completed = true, ratingCategory = "men", preferredTee = "yellow")
        app.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putBoolean("guest", true)
            .putString("profile:guest", profile.json().toString()).commit()
        launch()
        tap("Club de Golf La Vega"); tap("Abrir el mapa")
        var found: PlannerMapView? = null
        repeat(200) { scenario.onActivity { found = views(it.window.decorView).filterIsInstance<PlannerMapView>().firstOrNull() }; if (found == null) { Thread.sleep(50); idle() } }
        return found!!.also { map = it }
    }

    protected fun idle(time: Duration = Duration.ZERO) { shadowOf(Looper.getMainLooper()).idleFor(time); compose.waitForIdle() }
    protected fun tap(text: String) {
        waitFor(text); compose.onAllNodes(hasText(text)).onLast().apply { runCatching { performScrollTo() } }.performClick(); compose.waitForIdle()
    }
    protected fun menu(text: String? = null) {
        compose.onNodeWithContentDescription("Menú de la partida").performClick(); compose.waitForIdle(); text?.let(::tap)
    }
    protected fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Picks the club and hits; a simulated hit then walks to target 1 for [walk]. */
    protected fun hit(club: String, walk: Duration = Duration.ofSeconds(13)) {
        tap("Elegir palo ▾"); tap(club); tap("Golpear\naquí"); idle(walk)
    }
    protected fun roundId() = session.activeRound()!!.getString("id")
}

/** [view] and every view under it. */
internal fun views(view: View): List<View> = listOf(view) +
    (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty()

/** The trace views of the open windows (the history and its dialogs). */
internal fun traces(): List<RoundTraceView> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
    return roots.filterIsInstance<View>().flatMap(::views).filterIsInstance<RoundTraceView>()
}

/** A tap on [view] at the course [point]. */
internal fun touch(compose: ComposeTestRule, view: RoundTraceView, point: DoubleArray) {
    val at = view.screen(point)
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0].toFloat(), at[1].toFloat(), 0))
    compose.waitForIdle()
}
