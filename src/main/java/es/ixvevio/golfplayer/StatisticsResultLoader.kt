/*
 * Compose screens for round statistics. StatisticsScreen reads all of the owner's simulated or GPS
 * records through StatisticsResultLoader. It filters rounds by course, round and date range, keeps
 * only the shots of those rounds and hands both to StatisticsContent. StatisticsContent computes
 * figures per round and for all rounds joined. RoundStatisticsScreen shows one round read from a
 * live session, with putt bars, results by par, penalties and a shot map. Both open ReviewDialog
 * on a finished hole; a successful save bumps a counter that is a remember key, so the records are
 * read again.
 */
package es.ixvevio.golfplayer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

import androidx.compose.runtime.MutableState

// Sé quién es el dueño y si es demo.
private class StatisticsResultLoader(
    private val context: Context,
    private val vm: PlayerState,
    private val simulated: MutableState<Boolean>
) {
    /**
     * Reads the source from the shared state at call time, so the one remembered loader follows
     * the toggle.
     */
    fun load(): SimulationHistory =
        readSimulationShots(context, vm.repo.owner(), vm.cards, simulated.value)
}

/**
 * Estadísticas: the recorded simulated or GPS rounds, all together and round by round, filtered by
 * course, date (from and to the same day for a day) and round.
 */
@Composable
fun StatisticsScreen(vm: PlayerState) {
    val context = LocalContext.current
    val simulated = remember { mutableStateOf(true) }
    // Keyed only by vm; the source is passed as a state, so toggling it needs no new loader.
    val loader = remember(vm) { StatisticsResultLoader(context, vm, simulated) }
    // Bumped after a review so the records are read again.
    var reads by remember { mutableIntStateOf(0) }
    // Read again when the owner, the catalog, the source or the review counter changes.
    val history = remember(vm.repo.owner(), vm.cards, simulated.value, reads) { loader.load() }
    // The filters; a change of source clears them.
    var course by remember(simulated.value) { mutableStateOf<String?>(null) }
    var from by remember(simulated.value) { mutableStateOf<String?>(null) }
    var to by remember(simulated.value) { mutableStateOf<String?>(null) }
    var chosen by remember(simulated.value) { mutableStateOf<String?>(null) }
    // A null bound falls back to the round's own date, which always passes; from and to set to the
    // same value keep only that date. Dates compare as strings.
    val rounds = history.rounds.filter { round ->
        val date = round.optString("date")
        (course == null || course == round.optString("courseId")) && (chosen == null || chosen == round.optString("id")) &&
            date >= (from ?: date) && date <= (to ?: date)
    }
    // Ids of the rounds that pass, used to drop shots of filtered-out rounds.
    val ids = rounds.map { it.optString("id") }.toSet()
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceRow(listOf("simulated" to "Simuladas", "gps" to "GPS real"), if (simulated.value) "simulated" else "gps") {
                simulated.value = it == "simulated"
            }
            if (history.rounds.isNotEmpty()) {
                // Distinct dates in string order; null stands for no bound.
                val dates = listOf<Pair<String?, String>>(null to "Todas") + history.rounds.map { it.optString("date") }.distinct().sorted().map { it to it }
                Row {
                    Filter("Campo", listOf<Pair<String?, String>>(null to "Todos") +
                        history.rounds.map { it.optString("courseId") to it.optString("courseName") }.distinct(), course) { course = it }
                    // Newest round first by startedAt.
                    Filter("Partida", listOf<Pair<String?, String>>(null to "Todas") + history.rounds.sortedByDescending { it.optLong("startedAt") }
                        .map { it.optString("id") to "${it.optString("courseName")} · ${roundLabel(it)}" }, chosen) { chosen = it }
                }
                Row {
                    Filter("Desde", dates, from) { from = it }
                    Filter("Hasta", dates, to) { to = it }
                }
            }
            if (history.failed) Info("Algún registro de golpes no se ha podido leer y no se incluye.")
        }
        Box(Modifier.weight(1f)) {
            // Checks the unfiltered shots, so a filter that matches nothing still shows the
            // content with zero counts.
            if (history.shots.isEmpty()) EmptyStatisticsScreen()
            else StatisticsContent(vm, history.copy(shots = history.shots.filter { it.optString("roundId") in ids }, rounds = rounds),
                simulated.value) { reads++ }
        }
    }
}

/** A filter of the history: its label and choice, and the options in a menu. */
@Composable
private fun Filter(label: String, options: List<Pair<String?, String>>, selected: String?, choose: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // A selection missing from the options shows the first option's text.
        TextButton({ open = true }) { Text("$label: ${options.firstOrNull { it.first == selected }?.second ?: options[0].second} ▾", fontSize = 12.sp) }
        DropdownMenu(open, { open = false }) {
            options.forEach { (value, text) -> DropdownMenuItem({ Text(text) }, { open = false; choose(value) }) }
        }
    }
}

/**
 * Computes statistics for each round, newest first, and for all rounds together, then lists the
 * rounds and opens the review of a tapped hole.
 */
@Composable
private fun StatisticsContent(vm: PlayerState, history: SimulationHistory, simulated: Boolean, reread: () -> Unit) {
    val context = LocalContext.current
    val unit = vm.profile.unit
    // Each round gets only its own shots; a round without a scorecard uses an empty object.
    val rounds = history.rounds.sortedByDescending { it.optLong("startedAt") }.map { round ->
        round to RoundStatisticsData.calculate(round.optJSONObject("scorecard") ?: JSONObject(), round,
            history.shots.filter { it.optString("roundId") == round.optString("id") })
    }
    // All rounds together: their holes and penalties, and their departures joined per club in the
    // order calculate gives them.
    val all = RoundStatistics(
        rounds.flatMap { it.second.holes },
        rounds.flatMap { it.second.departures }.groupBy { it.clubId }.map { (clubId, stats) ->
            DepartureStat(clubId, stats.first().name, stats.first().kind, stats.sumOf { it.uses }, stats.flatMap { it.distances })
        }.sortedWith(compareByDescending<DepartureStat> { it.uses }.thenBy { it.name }),
        rounds.flatMap { it.second.penalties },
    )
    var reviewing by remember { mutableStateOf<Pair<JSONObject, HoleStat>?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Eyebrow("Tu evolución")
        Heading("Estadísticas", "${rounds.size} partidas · ${all.finished.size} hoyos terminados · ${history.shots.size} golpes")
        Figures(all, unit)
        Text("Partidas", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        rounds.forEach { (round, stats) ->
            Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${round.optString("courseName")} · ${round.optString("date")}", color = Forest, fontWeight = FontWeight.SemiBold)
                    HoleRows(stats) { reviewing = round to it }
                }
            }
        }
        Info("Toca un hoyo terminado para revisar sus putts, green y calle. * Resultado pendiente de revisión.")
    }
    // The session is built inside the lambda that ReviewDialog calls on the IO dispatcher, so
    // loading the course runs off the main thread, and a course missing from the catalog throws
    // there and shows as the dialog's error.
    reviewing?.let { (round, hole) ->
        ReviewDialog(round, hole, {
            val card = vm.cards.firstOrNull { it.id == round.optString("courseId") }
                ?: error("El campo de esta partida ya no está en el catálogo.")
            SimulationSession(context, vm.repo.owner(), vm.repo.loadCourse(card), round.optString("courseRevision"), simulated)
        }, { reviewing = null }) { reviewing = null; reread() }
    }
}

/**
 * Estadísticas de la partida: the figures of one round of [session], its putts with and without
 * GIR hole by hole, its results by par and penalties by kind, the review of its holes and its shot
 * map, all shots or only the tee shots. [close] goes back to the map, [history] to the tab.
 */
@Composable
fun RoundStatisticsScreen(vm: PlayerState, course: CourseModel, session: SimulationSession, roundId: String, close: () -> Unit, history: () -> Unit) {
    // Bumped after a review so the round is read again.
    var reads by remember { mutableIntStateOf(0) }
    // Returns with nothing drawn when the session has no such round.
    val round = remember(reads) { session.round(roundId) } ?: return
    val shots = remember(reads) { session.shots(roundId) }
    // Keyed by reads like the round and shots, so a saved review recomputes the figures.
    val stats = remember(reads) { RoundStatisticsData.calculate(round.optJSONObject("scorecard") ?: JSONObject(), round, shots) }
    var reviewing by remember { mutableStateOf<HoleStat?>(null) }
    var teeShots by remember { mutableStateOf(false) }
    val holes = stats.holes.map { it.number }
    // Starts on the first hole with statistics, or hole 1 when there are none.
    var hole by remember { mutableIntStateOf(holes.firstOrNull() ?: 1) }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Eyebrow("Estadísticas de la partida")
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(history) { Text("Todas las partidas") }
            TextButton(close) { Text("Volver") }
        }
        Heading(round.optString("courseName"), "${round.optString("date")} · ${stats.finished.size} hoyos terminados · ${shots.size} golpes")
        Figures(stats, vm.profile.unit)
        Text("Putts por hoyo", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Holes whose GIR is unknown are left out of both means.
        Text("Con GIR ${mean(stats.puttHoles.filter { it.gir == true }.map { it.putts!! })} · " +
            "sin GIR ${mean(stats.puttHoles.filter { it.gir == false }.map { it.putts!! })}", color = Muted)
        // A bar per hole, as tall as its putts.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            stats.holes.forEach { bar ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("${bar.putts ?: "—"}", fontSize = 11.sp)
                    // 14 dp per putt: 3 putts give a 42 dp bar; an unknown count draws none.
                    Box(Modifier.width(16.dp).height((14 * (bar.putts ?: 0)).dp).background(Forest))
                    Text("${bar.number}", color = Muted, fontSize = 11.sp)
                }
            }
        }
        Text("Resultados por par", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Only pars 3, 4 and 5 are listed, and only holes with a total count toward the mean.
        listOf(3, 4, 5).forEach { par ->
            val played = stats.finished.filter { it.par == par && it.total != null }
            Text("Par $par · ${played.size} hoyos · media ${mean(played.map { it.total!! })}")
        }
        Text("Penalidades", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        if (stats.penalties.isEmpty()) Text("Sin penalidades", color = Muted)
        // One line per penalty kind, with the strokes of its events added up.
        stats.penalties.groupBy { it.optString("kind") }.forEach { (kind, events) ->
            Text("${PenaltyData.label(kind)} · ${events.sumOf { it.optInt("strokes") }} de penalización")
        }
        Text("Hoyos", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        HoleRows(stats) { reviewing = it }
        Text("Mapa de golpes", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        ChoiceRow(listOf("all" to "Todos los golpes", "tee" to "Solo salidas"), if (teeShots) "tee" else "all") { teeShots = it == "tee" }
        // The tee shot of a hole is its first shot, as calculate counts it.
        val drawn = if (teeShots) shots.groupBy { it.optInt("hole") }.values.map { it.first() } else shots
        // -1 when the current hole has no statistics, which disables both arrows; on the last of
        // 18 holes, at is 17 and only ‹ stays enabled.
        val at = holes.indexOf(hole)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ hole = holes[at - 1] }, enabled = at > 0) { Text("‹") }
            val count = drawn.count { it.optInt("hole") == hole }
            Text("Hoyo $hole · $count ${if (count == 1) "golpe" else "golpes"}", Modifier.weight(1f), textAlign = TextAlign.Center)
            TextButton({ hole = holes[at + 1] }, enabled = at in 0 until holes.size - 1) { Text("›") }
        }
        // The factory builds the view once for the hole shown first; the update block redraws it
        // on every recomposition with the current hole and shots.
        AndroidView({ RoundTraceView(it, course, hole) {} }, Modifier.fillMaxWidth().height(320.dp)) {
            it.show(round, drawn, hole, null, false, null)
        }
    }
    // The round screen already has its session, so the dialog gets it directly.
    reviewing?.let { ReviewDialog(round, it, { session }, { reviewing = null }) { reviewing = null; reads++ } }
}

/** The figures of one or more rounds: the tiles, and the tee shots per club. */
@Composable
private fun Figures(all: RoundStatistics, unit: String) {
    val finished = all.finished
    // Tiles two to a row, the last row holding one; each share counts only holes where the value
    // is known.
    listOf(
        listOf("Greens en regulación" to share(finished.mapNotNull { it.gir }),
            "Calles alcanzadas" to share(finished.mapNotNull { it.fairway })),
        listOf("Putts por hoyo" to mean(all.puttHoles.map { it.putts!! }),
            "Recuperaciones" to share(finished.mapNotNull { it.recovered })),
        listOf("Recuperaciones desde búnker" to share(finished.mapNotNull { it.bunkerRecovery }),
            "Primer putt medio" to distance(finished.mapNotNull { it.firstPuttMeters }, unit)),
        listOf("Salida media" to distance(all.departureDistances, unit),
            "Golpes de penalización" to all.penalties.sumOf { it.optInt("strokes") }.toString()),
        listOf("Putts totales" to (all.puttHoles.takeIf { it.isNotEmpty() }?.sumOf { it.putts!! }?.toString() ?: "—")),
    ).forEach { pair ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            pair.forEach { (label, value) ->
                Surface(Modifier.weight(1f), shape = RoundedCornerShape(18.dp), color = Color.White) {
                    Column(Modifier.padding(18.dp)) {
                        Text(value, color = Forest, fontSize = 31.sp)
                        Text(label, color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                }
            }
        }
    }
    Text("Salidas por palo", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // Each club's line shows its tee shots, mean distance, and shortest and longest.
    all.departures.forEach { club ->
        Column {
            Row(Modifier.fillMaxWidth()) {
                Text(club.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // A club without a mean shows —.
                Text("${club.uses} ${if (club.uses == 1) "salida" else "salidas"} · ${distance(listOfNotNull(club.mean), unit)}", color = Muted)
            }
            if (club.distances.isNotEmpty()) Text("mínima ${distance(listOf(club.distances.min()), unit)} · " +
                "máxima ${distance(listOf(club.distances.max()), unit)}", color = Muted, fontSize = 12.sp)
        }
    }
}

/** The holes of a round; a finished one opens its review, and * marks a score still to review. */
@Composable
private fun HoleRows(stats: RoundStatistics, review: (HoleStat) -> Unit) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    stats.holes.forEach { hole ->
        Column(Modifier.fillMaxWidth().clickable(hole.finished) { review(hole) }) {
            Text("Hoyo ${hole.number} · par ${hole.par ?: "—"} · ${hole.total?.let { "$it golpes" } ?: "sin resultado"}" +
                if (hole.provisional) "*" else "", fontSize = 13.sp)
            Text("GIR ${answer(hole.gir)} · Calle ${answer(hole.fairway)} · Putts ${hole.putts ?: "—"}" +
                if (hole.penalties > 0) " · ${hole.penalties} de penalización" else "", color = Muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ReviewDialog(round: JSONObject, hole: HoleStat, session: () -> SimulationSession, close: () -> Unit, saved: () -> Unit) {
    val scope = rememberCoroutineScope()
    var putts by remember { mutableStateOf("") }
    var gir by remember { mutableStateOf("auto") }
    var fairway by remember { mutableStateOf("auto") }
    var error by remember { mutableStateOf("") }
    val choices = listOf("auto" to "Automático", "yes" to "Sí", "no" to "No")
    // reset true sends "back to automatic"; otherwise the typed putts and the yes/no answers are
    // sent.
    fun send(reset: Boolean) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Blank or non-numeric putts become null, and "auto" is missing from the map
                    // so it also becomes null, which leaves the value automatic.
                    RoundStatisticsData.review(session(), round.getString("id"), hole.number, putts.trim().toIntOrNull(),
                        mapOf("yes" to true, "no" to false)[gir], mapOf("yes" to true, "no" to false)[fairway], reset)
                }
                // Called back on the coroutine's main context after the write succeeds; a failure
                // keeps the dialog open with its message.
                saved()
            } catch (e: Exception) { error = e.message ?: "No se pudo guardar la revisión." }
        }
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Revisar hoyo ${hole.number}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(putts, { putts = it }, "Putts (vacío: automático)", KeyboardType.Number)
                Text("Green en regulación", fontSize = 13.sp)
                ChoiceRow(choices, gir) { gir = it }
                Text("Calle", fontSize = 13.sp)
                ChoiceRow(choices, fairway) { fairway = it }
                // Empty until a save fails.
                Info(error)
            }
        },
        confirmButton = { TextButton({ send(false) }) { Text("Guardar") } },
        dismissButton = { TextButton({ send(true) }) { Text("Volver a automático") } },
    )
}

// Share of true answers among the known ones, as a percentage.
private fun share(values: List<Boolean>) =
    if (values.isEmpty()) "—" else "${(values.count { it } * 100.0 / values.size).roundToInt()} %"

// Mean to one decimal.
private fun mean(values: List<Int>) =
    if (values.isEmpty()) "—" else ScorecardData.decimal((values.sum() * 10.0 / values.size).roundToInt() / 10.0)

/**
 * Averages the metre values, converts the mean to the unit with Planner.shown and rounds it.
 */
private fun distance(values: List<Double>, unit: String) =
    if (values.isEmpty()) "—" else "${Planner.shown(values.average(), unit).roundToInt()} $unit"

/**
 * Unknown shows as —.
 */
private fun answer(value: Boolean?) = when (value) { true -> "sí"; false -> "no"; null -> "—" }
