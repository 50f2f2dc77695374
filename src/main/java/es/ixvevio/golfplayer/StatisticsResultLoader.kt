package es.ixvevio.golfplayer

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
     * The owner and the demo flag are read again on every call.
     */
    fun load(): SimulationHistory =
        readSimulationShots(context, vm.repo.owner(), vm.cards, simulated.value)
}

/** Estadísticas: the recorded simulated or GPS rounds, all together and round by round. */
@Composable
fun StatisticsScreen(vm: PlayerState) {
    val context = LocalContext.current
    val simulated = remember { mutableStateOf(true) }
    val loader = remember(vm) { StatisticsResultLoader(context, vm, simulated) }
    // Bumped after a review so the records are read again.
    var reads by remember { mutableIntStateOf(0) }
    val history = remember(vm.repo.owner(), vm.cards, simulated.value, reads) { loader.load() }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceRow(listOf("simulated" to "Simuladas", "gps" to "GPS real"), if (simulated.value) "simulated" else "gps") {
                simulated.value = it == "simulated"
            }
            if (history.failed) Info("Algún registro de golpes no se ha podido leer y no se incluye.")
        }
        Box(Modifier.weight(1f)) {
            if (history.shots.isEmpty()) EmptyStatisticsScreen()
            else StatisticsContent(vm, history, simulated.value) { reads++ }
        }
    }
}

@Composable
private fun StatisticsContent(vm: PlayerState, history: SimulationHistory, simulated: Boolean, reread: () -> Unit) {
    val unit = vm.profile.unit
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
        val finished = all.finished
        listOf(
            listOf("Greens en regulación" to share(finished.mapNotNull { it.gir }),
                "Calles alcanzadas" to share(finished.mapNotNull { it.fairway })),
            listOf("Putts por hoyo" to (all.puttHoles.takeIf { it.isNotEmpty() }?.let { holes ->
                    ScorecardData.decimal((holes.sumOf { it.putts!! } * 10.0 / holes.size).roundToInt() / 10.0) } ?: "—"),
                "Recuperaciones" to share(finished.mapNotNull { it.recovered })),
            listOf("Recuperaciones desde búnker" to share(finished.mapNotNull { it.bunkerRecovery }),
                "Primer putt medio" to distance(finished.mapNotNull { it.firstPuttMeters }, unit)),
            listOf("Salida media" to distance(all.departureDistances, unit),
                "Golpes de penalización" to all.penalties.sumOf { it.optInt("strokes") }.toString()),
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
        all.departures.forEach { club ->
            Row(Modifier.fillMaxWidth()) {
                Text(club.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text("${club.uses} ${if (club.uses == 1) "salida" else "salidas"} · ${distance(listOfNotNull(club.mean), unit)}", color = Muted)
            }
        }
        Text("Partidas", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        rounds.forEach { (round, stats) ->
            Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${round.optString("courseName")} · ${round.optString("date")}", color = Forest, fontWeight = FontWeight.SemiBold)
                    stats.holes.forEach { hole ->
                        // Finished holes open their review; * marks a score still to review.
                        Column(Modifier.fillMaxWidth().clickable(hole.finished) { reviewing = round to hole }) {
                            Text("Hoyo ${hole.number} · par ${hole.par ?: "—"} · ${hole.total?.let { "$it golpes" } ?: "sin resultado"}" +
                                if (hole.provisional) "*" else "", fontSize = 13.sp)
                            Text("GIR ${answer(hole.gir)} · Calle ${answer(hole.fairway)} · Putts ${hole.putts ?: "—"}" +
                                if (hole.penalties > 0) " · ${hole.penalties} de penalización" else "", color = Muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        Info("Toca un hoyo terminado para revisar sus putts, green y calle. * Resultado pendiente de revisión.")
    }
    reviewing?.let { (round, hole) ->
        ReviewDialog(vm, round, hole, simulated, { reviewing = null }) { reviewing = null; reread() }
    }
}

@Composable
private fun ReviewDialog(vm: PlayerState, round: JSONObject, hole: HoleStat, simulated: Boolean, close: () -> Unit, saved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var putts by remember { mutableStateOf("") }
    var gir by remember { mutableStateOf("auto") }
    var fairway by remember { mutableStateOf("auto") }
    var error by remember { mutableStateOf("") }
    val choices = listOf("auto" to "Automático", "yes" to "Sí", "no" to "No")
    fun send(reset: Boolean) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val card = vm.cards.firstOrNull { it.id == round.optString("courseId") }
                        ?: error("El campo de esta partida ya no está en el catálogo.")
                    val session = SimulationSession(context, vm.repo.owner(), vm.repo.loadCourse(card),
                        round.optString("courseRevision"), simulated)
                    RoundStatisticsData.review(session, round.getString("id"), hole.number, putts.trim().toIntOrNull(),
                        mapOf("yes" to true, "no" to false)[gir], mapOf("yes" to true, "no" to false)[fairway], reset)
                }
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

private fun distance(values: List<Double>, unit: String) =
    if (values.isEmpty()) "—" else "${Planner.shown(values.average(), unit).roundToInt()} $unit"

private fun answer(value: Boolean?) = when (value) { true -> "sí"; false -> "no"; null -> "—" }
