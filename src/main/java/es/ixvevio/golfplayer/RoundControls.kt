/*
 * Builds the round menu: a side panel over a dimmed backdrop that starts, pauses, resumes or
 * finishes a golf round and opens its scorecard, statistics, history and penalties. It also holds
 * a private dialog that sets up a new round or simulation, and small label and colour helpers.
 * Round data arrives as JSONObject values from the map's simulation session. Callbacks get the
 * round id, or null when it is blank. Round changes go through attempt, which runs the change,
 * then map.changed and map.invalidate, and turns any exception into a notice. One MutableState
 * holds the finish confirmation and is shared by RoundMenu, RoundMenuContent and
 * finishRouteAction.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * A missing startedAt reads as 0, so such a round is labelled with the epoch instant in the
 * device's time zone. A new SimpleDateFormat is built on each call, using the device locale for
 * the month name.
 */
fun roundLabel(round: JSONObject) = if (round.optString("status") == "legacy") "Registros anteriores" else SimpleDateFormat("dd MMM · HH:mm", Locale.getDefault()).format(Date(round.optLong("startedAt")))
/**
 * Any status other than the three listed, including a missing one, reads as "Guardado".
 */
fun roundStatus(round: JSONObject) = when (round.optString("status")) { "active" -> "En juego"; "interrupted" -> "Sin cierre manual"; "legacy" -> "Sin partidas definidas"; else -> "Guardado" }
/**
 * Drawn inside a BoxScope so the scrim can fill the parent and the panel can align to one side of
 * it.
 */
@Composable fun BoxScope.RoundMenu(map: PlannerMapView, close: () -> Unit, history: (String?) -> Unit, scorecard: (String?) -> Unit, prepare: () -> Unit, notice: (String) -> Unit, statistics: (String?) -> Unit, penalties: (String?) -> Unit) {
    // With no session nothing is drawn at all, neither the scrim nor the panel.
    val session = map.simulation.session ?: return
    // finishState is remembered but not saveable. The same state object goes to RoundMenuContent,
    // so either place can open the confirmation dialog below.
    val round = session.activeRound(); val finishState = remember { mutableStateOf(false) }; var confirmFinish by finishState
    // A translucent layer over the whole box; tapping anywhere outside the panel calls close.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(.12f)).clickable { close() })
    // The panel sits on the side given by map.rightHand, is 275 dp wide, and scrolls once its
    // content passes 580 dp.
    Surface(Modifier.align(if (map.rightHand) Alignment.CenterEnd else Alignment.CenterStart).padding(10.dp).width(275.dp).heightIn(max = 580.dp), shape = RoundedCornerShape(24.dp), color = paper, shadowElevation = 8.dp) { Column(Modifier.verticalScroll(rememberScrollState()).padding(13.dp)) {
        Text("Partida de golf", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().background(Color(0xFF61753A), RoundedCornerShape(14.dp)).padding(9.dp), textAlign = TextAlign.Center)
        // Label and status come from roundSummary, not from round, so they still show when
        // activeRound returns null.
        Spacer(Modifier.height(9.dp)); Text(roundLabel(session.roundSummary), fontWeight = FontWeight.ExtraBold); Text(roundStatus(session.roundSummary), fontSize = 11.sp, color = ink.copy(.58f))
        // Without an active round the green button runs prepare. With one it opens the scorecard
        // for the summary's id, and a blank id becomes null.
        Spacer(Modifier.height(10.dp)); ControlButton(if (round == null) "+ Comenzar nueva partida" else "Partida actual", primary = round == null) { if (round == null) prepare() else scorecard(session.roundSummary.optString("id").ifBlank { null }) }
        // Runs outside attempt: after migrateLegacyHistory it runs map.changed and shows a fixed
        // notice, with no invalidate call and no catch.
        if (round == null && session.isLegacyRound) OutlinedButton({ map.simulation.migrateLegacyHistory(); map.changed.run(); notice("Registros anteriores organizados como una partida") }, Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Organizar registros anteriores", maxLines = 2) }
        // Pause and resume call close outside their attempt block, so the menu closes even when
        // the change fails. Finalizar only raises the flag that opens the dialog below.
        if (round != null) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) { ControlButton("Pausar") { attempt(map, notice) { session.pauseRound() }; close() }; ControlButton("Finalizar", warning = true) { confirmFinish = true } } else ControlButton("Reanudar partida interrumpida", primary = true) { attempt(map, notice) { session.resumeSelectedRound() }; close() }
        // Passes null rather than a round id.
        Spacer(Modifier.height(6.dp)); MenuAction("Estadísticas y graficas") { statistics(null) }
        // Each lambda turns the JSONObject it receives into its id, blank becoming null, the same
        // way RoundMenu's own buttons do.
        RoundMenuContent(round, session, prepare, map, notice, close, { scorecard(it.optString("id").ifBlank { null }) }, { statistics(it.optString("id").ifBlank { null }) }, { history(it.optString("id").ifBlank { null }) }, { penalties(it.optString("id").ifBlank { null }) }, finishState)
        // Real GPS play, and back to the simulation from it.
        HorizontalDivider(Modifier.padding(vertical = 7.dp), color = border)
        RealGpsOption(map, close, notice)
        // Shown only in real mode. Switching back goes through attempt, but close runs after it
        // whatever the result.
        if (!map.simulation.isSimulated) OutlinedButton({ attempt(map, notice) { map.simulation.useMode(true) }; close() }, Modifier.fillMaxWidth()) { Text("Volver a la simulación") }
        // With no active round, round?.optString is null and the action stays hidden. It finishes
        // at once, with no confirmation dialog.
        if (round?.optString("status") == "interrupted") MenuAction("Finalizar definitivamente") { attempt(map, notice) { map.simulation.finishRound() }; close() }
        Spacer(Modifier.height(7.dp))
        // Penalties with no windGroup count as public. The penalties callback gets null when no
        // round is shown.
        Row(Modifier.fillMaxWidth().background(Color(0xFFF4EEE2), RoundedCornerShape(16.dp)).padding(6.dp), horizontalArrangement = Arrangement.SpaceEvenly) { IconActionButton(Icons.Default.History, "Historial", "Registro e incidencias") { history(session.roundSummary.optString("id").ifBlank { null }) }; IconActionButton(Icons.Default.Tune, "Ajustes", "Preferencias y equipo activo") { notice("Ajustes: guardado automático e historial local activado") }; IconActionButton(Icons.Default.Gavel, "Penalizaciones", "Públicas ${session.penalties.count{it.opt("windGroup")==null}} · grupo ${session.penalties.count{it.opt("windGroup")!=null}}") { penalties(session.roundSummary.optString("id").ifBlank { null }) } }
    } }
    // Needs both the flag and an active round. The message counts holes as the length of the
    // round's holes array, 0 when the array is missing.
    if (confirmFinish && round != null) {
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            confirmButton = {
                TextButton(onClick = {
                    attempt(map, notice) {
                        map.simulation.finishRound()
                        confirmFinish = false
                        close()
                    }
                }) { Text("Terminar ronda") }
            },
            dismissButton = {
                TextButton(onClick = { confirmFinish = false }) { Text("Cancelar") }
            },
            title = { Text("¿Finalizar esta partida?") },
            text = {
                Text(
                    "${roundLabel(round)}\n" +
                    "Has jugado " + (round.optJSONArray("holes")?.length() ?: 0) + " hoyos y terminado " +
                        RoundData.completed(round) +
                        ". Conservaremos también los golpes de hoyos sin terminar. Podrás revisar la tarjeta y las estadísticas después." +
                        "\nLa partida quedará cerrada y sus fotos se mantendrán guardadas localmente."
                )
            }
        )
    }
}
/**
 * changed and invalidate run only after action returns without throwing. An exception from them is
 * caught too. A null exception message falls back to the save-failure text.
 */
private fun attempt(map: PlannerMapView, notice: (String) -> Unit, action: () -> Unit) = try { action(); map.changed.run(); map.invalidate() } catch (error: Exception) { notice(error.message ?: "No se pudo guardar la partida") }

/**
 * A full-width menu row with a chevron. When disabled it dims and ignores taps; highlight adds a
 * lime background and semibold text.
 */
@Composable
internal fun MenuAction(label: String, highlight: Boolean = false, enabled: Boolean = true, action: () -> Unit) {
    // background and clickable come before heightIn and padding, so the highlight and the tap area
    // cover the whole row, at least 46 dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlight) Lime.copy(alpha = 0.55f) else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = action)
            .heightIn(min = 46.dp)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted label takes all the free width, which pushes the chevron to the end.
        Text(
            label,
            Modifier.weight(1f),
            color = if (enabled) Forest else Muted.copy(alpha = 0.6f),
            fontSize = 14.sp,
            fontWeight = if (highlight) FontWeight.SemiBold else FontWeight.Normal
        )
        Text("›", color = if (enabled) Forest else Muted, fontSize = 20.sp)
    }
}

/** A full button of the round menu: primary in green, a warning in red, otherwise outlined. */
@Composable
private fun ControlButton(text: String, primary: Boolean = false, warning: Boolean = false, onClick: () -> Unit) {
    // primary wins over warning; warning only colours the outlined form. maxLines 2 lets long
    // labels wrap inside the narrow panel.
    if (primary) Button(onClick, colors = ButtonDefaults.buttonColors(golfGreen)) { Text(text, maxLines = 2) }
    else OutlinedButton(onClick, colors = ButtonDefaults.outlinedButtonColors(contentColor = if (warning) bad else forest)) { Text(text, maxLines = 2) }
}

/** An icon with its title and a short detail under it. */
@Composable
private fun IconActionButton(icon: ImageVector, title: String, detail: String, onClick: () -> Unit) {
    // Width is capped at 82 dp so three of these fit in one row. clickable comes before padding,
    // so the padding is part of the tap area.
    Column(Modifier.widthIn(max = 82.dp).clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, title, tint = forest)
        Text(title, color = forest, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The detail has no line limit, so a long detail such as the penalty counts wraps under
        // the title.
        Text(detail, color = muted, fontSize = 9.sp, lineHeight = 11.sp, textAlign = TextAlign.Center)
    }
}

// The actions of RoundMenuContent. Those that change the round close the menu inside attempt, so a
// refused change leaves the menu open beside its notice.
internal fun continueAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.continueRound(); close() }
// With no round the card opens on an empty round, whose blank id stands for the setup before the
// first shot.
internal fun scorecardAction(scorecard: (JSONObject) -> Unit, round: JSONObject?) = scorecard(round ?: JSONObject())
/**
 * These three pass the round on unchanged; RoundMenu's wrappers reduce it to its id.
 */
internal fun statisticsAction(statistics: (JSONObject) -> Unit, round: JSONObject) = statistics(round)
internal fun historyAction(history: (JSONObject) -> Unit, round: JSONObject) = history(round)
internal fun penaltiesAction(penalties: (JSONObject) -> Unit, round: JSONObject) = penalties(round)
/**
 * Plays whichever hole the simulation treats as viewed, then closes if no exception was thrown.
 */
internal fun playHoleAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.playViewedHole(); close() }
/**
 * Reopens map.hole, the hole the map currently shows.
 */
internal fun reopenHoleAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.reopenHole(map.hole); close() }
/**
 * Closes the menu only when finishHole returns normally.
 */
internal fun finishHoleAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.finishHole(); close() }
/**
 * Only raises the flag. RoundMenu shows its dialog when the flag is set and an active round
 * exists.
 */
internal fun finishRouteAction(confirmFinish: MutableState<Boolean>) { confirmFinish.value = true }
// Legacy rounds only have a history view, the rest open their scorecard.
internal fun savedRoundAction(r: JSONObject, history: (JSONObject) -> Unit, scorecard: (JSONObject) -> Unit) {
            // The status must be exactly "legacy"; any other value, including a missing one, opens
            // the scorecard.
            if (r.optString("status") == "legacy") history(r)
            else scorecard(r)
}

// Dialog to configure and start a round or a simulation: hole, tee, category and result scope.
@Composable
private fun SimulationStartDialog(
    protectedCourse: Boolean,
    accountAvailable: Boolean,
    session: SimulationSession,
    map: PlannerMapView,
    onDismiss: () -> Unit,
    onStart: (JSONObject, Boolean, Int) -> Unit
) {
    // Keyed on map, so the tee list is read again only for a different map instance.
    val tees = remember(map) { map.tees }
    // Hole 1's teeSet is the default. Without one it is the first tee's id, and with no tees it is
    // an empty string.
    val teeSet = remember(map) { map.holeGeometry(1).optString("teeSet", tees.firstOrNull()?.optString("id") ?: "") }
    // Each pair maps a stored scope key to its label. Protected courses offer the four admin
    // scopes, others only "hole".
    val adminOptions = remember(protectedCourse) { listOf("back9" to "Hoyos 10-18", "front9" to "Hoyos 1-9", "all18" to "Resumen 18 hoyos", "all" to "Todos los hoyos") }
    val userOptions = remember(protectedCourse) { listOf("hole" to "Por hoyo") }
    // The first value is stored in config; the second is shown only in the dropdown.
    val categoryOptions = listOf("player" to "Juego habitual", "handicap" to "Handicap", "scratch" to "Scratch", "pro" to "Profesional", "female_handicap" to "Mujer - Handicap", "female_scratch" to "Mujer - Scratch", "female_pro" to "Mujer - Pro", "junior" to "Juvenil (hasta 14)", "cadet" to "Infantil (hasta 16)", "youth" to "Alev\u00edn (hasta 18)")
    // Names the dropdown that is open; an empty string means none. "management" is set just before
    // onDismiss.
    var menu by remember { mutableStateOf("") }
    // Keyed on onDismiss, so a different onDismiss value resets the settings to these defaults.
    // manualRating starts as JSONObject.NULL, which leaves setup false.
    val config = remember(onDismiss) {
        mutableStateOf(JSONObject().apply {
            put("category", "player"); put("scope", "all");
            put("stunt", false); put("manualRating", JSONObject.NULL)
        })
    }
    // Saveable, so the chosen hole survives recreation, while config only survives recomposition.
    val hole = rememberSaveable { mutableIntStateOf(1) }
    val active = session.active; val simulated = session.simulated
    // optJSONObject returns null for both a missing key and JSONObject.NULL, so setup is true only
    // when manualRating holds an object.
    val setup = config.value.optJSONObject("manualRating") != null

    // Moves the map to the chosen hole as well as storing it, and closes the dropdown.
    fun chooseHole(number: Int) {
        hole.intValue = number
        map.showHole(number)
        menu = ""
    }

    // An outside tap only closes an open dropdown; the dialog itself leaves only through onStart
    // or onDismiss.
    AlertDialog(
        onDismissRequest = { menu = "" },
        title = { Text(if (active) { if (simulated) "Nueva simulación" else "Nueva partida" } else { if (simulated) "Empezar simulación" else "Empezar partida" }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Configura la partida antes de empezar.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Marcas", fontWeight = FontWeight.Bold)
                Text("Una marca distinta para cada hoyo. La marca cambia en el mapa al entrar en cada siguiente hoyo.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column( modifier = Modifier.weight(1f) ) {
                        Box {
                            OutlinedButton( onClick = { menu = "hole" }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp), ) {
                                Text("Hoyo ${hole.intValue} ▾", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, )
                                }
                            DropdownMenu( expanded = menu == "hole", onDismissRequest = { menu = "" }, ) {
                                // The holes offered come from the scope stored at the time the
                                // menu opens.
                                ScorecardData.scopeHoles(config.value.optString("scope")).forEach { number -> DropdownMenuItem( text = { Text("Hoyo $number") }, onClick = {
                                    chooseHole(number)
                                    }, ) }
                                }
                            }
                        }
                    Column(modifier = Modifier.weight(1f)) {
                        Box {
                            OutlinedButton(onClick = { menu = "tee" }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 6.dp)) {
                                // The ball uses the tee the current play set for this hole;
                                // without one it falls back to the config's colour for teeSet.
                                TeeBall(holeTeeColorOf(session.currentPlay, hole.intValue, ScorecardData.teeColor(config.value, teeSet)), Modifier.size(15.dp))
                                Spacer(Modifier.width(5.dp))
                                // From hole 10 on, the name comes from that hole's own teeSet,
                                // falling back to teeSet. Below 10 it is teeSet. An id with no
                                // matching tee shows "Marca".
                                Text(tees.firstOrNull { it.optString("id") == (if (hole.intValue >= 10) map.holeGeometry(hole.intValue).optString("teeSet", teeSet) else teeSet) }?.optString("name") ?: "Marca", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            DropdownMenu(expanded = menu == "tee", onDismissRequest = { menu = "" }) {
                                tees.forEach { tee ->
                                    val id = tee.optString("id")
                                    // Each change builds a new JSONObject from the old one's text
                                    // and stores it, so the state gets a new object and the dialog
                                    // recomposes. Picking a tee also drops manualRating.
                                    DropdownMenuItem(text = {
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Each tee's colour is looked up in the current config
                                            // by that tee's id.
                                            TeeBall(ScorecardData.teeColor(config.value, id), Modifier.size(18.dp))
                                            Text(tee.optString("name"))
                                        }
                                    }, onClick = {
                                        config.value = JSONObject(config.value.toString()).put("teeSet", id).apply { remove("manualRating") }
                                        menu = ""
                                    })
                                }
                            }
                        }
                    }
                }
                Text("Tu categoría cambia la Puntuación objetivo que verás en esta partida y que puedes modificar en la pantalla de simulación.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Box {
                    val category = config.value.optString("category")
                    // The button shows categoryName of the stored key, not the label from
                    // categoryOptions.
                    TextButton(onClick = { menu = "category" }, modifier = Modifier.fillMaxWidth()) { Text("${ScorecardData.categoryName(category)} ▾", fontSize = 13.sp) }
                    // A category change keeps manualRating, unlike a tee change.
                    DropdownMenu(expanded = menu == "category", onDismissRequest = { menu = "" }) { categoryOptions.forEach { item -> DropdownMenuItem(text = { Text(item.second) }, onClick = {
                        config.value = JSONObject(config.value.toString()).put("category", item.first); menu = "" }) } }
                }
                // The stunt checkbox appears only with an account; otherwise stunt stays at its
                // default false.
                if (accountAvailable) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(checked = config.value.optBoolean("stunt"), onCheckedChange = { config.value = JSONObject(config.value.toString()).put("stunt", it) })
                    Text("Intentar imitar a Tiger")
                }
                Text("Ámbito de los resultados mostrados", fontWeight = FontWeight.Bold)
                Text("Filtra el panel de resultados de este dispositivo. A diferencia de los ajustes masivos de la pantalla de simulación, no cambia el ámbito de cálculo del motor.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column( modifier = Modifier.weight(1f) ) {
                        // A scope key missing from the visible list is shown raw. On an
                        // unprotected course the default "all" therefore reads "all".
                        val selectedScope = (if (protectedCourse) adminOptions else userOptions).firstOrNull { it.first == config.value.optString("scope") }?.second ?: config.value.optString("scope")
                        OutlinedButton( onClick = { menu = "scope" }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp), ) {
                            Text("$selectedScope ▾", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, )
                        }
                        DropdownMenu(expanded = menu == "scope", onDismissRequest = { menu = "" }) { (if (protectedCourse) adminOptions else userOptions).forEach { item -> DropdownMenuItem(text = { Text(item.second) }, onClick = {
                            config.value = JSONObject(config.value.toString()).put("scope", item.first); menu = "" }) } }
                    }
                    // Enabled only while setup is true. It sets menu to "management" and then
                    // dismisses, like the Gestión button.
                    OutlinedButton(onClick = { menu = "management"; onDismiss() }, enabled = setup, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 10.dp)) { Text(if (setup) "Configurado" else "Sin configurar", fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                // Removing manualRating makes setup false, which hides this button and disables
                // the management one.
                if (setup) TextButton( onClick = { 
                    val next = JSONObject(config.value.toString())
                    next.remove("manualRating")
                    config.value = next }, ) { Text("Quitar configuración concreta") }
            }
        },
        confirmButton = { Button(onClick = { onStart(config.value, protectedCourse, 0) }) { Text(if (active) { if (simulated) "Nueva simulación" else "Nueva partida" } else { if (simulated) "Simular" else "Empezar" }) } },
        dismissButton = { TextButton( onClick = { menu = "management"; onDismiss() }) { Text("Gestión") } }
    )
}

// The colour of the tee that the play uses on this hole: the hole's own tee when the play sets one,
// else the fallback.
fun holeTeeColorOf(play: JSONObject?, hole: Int, fallback: Color): Color {
    // A null play or one without a scorecard returns the fallback at once.
    val card = play?.optJSONObject("scorecard") ?: return fallback
    // An empty object is passed as the first argument; a blank result keeps the fallback.
    val tee = ScorecardData.actualTee(JSONObject(), play, hole)
    // The colour is looked up in the play's own scorecard, not in the dialog's config.
    return if (tee.isBlank()) fallback else ScorecardData.teeColor(card, tee)
}
