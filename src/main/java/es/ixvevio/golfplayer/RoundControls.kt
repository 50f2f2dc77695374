package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Legacy rounds get a fixed label. Others format "startedAt"; a missing value reads as 0 and so
 * shows the epoch date.
 */
fun roundLabel(round: JSONObject) = if (round.optString("status") == "legacy") "Registros anteriores" else SimpleDateFormat("dd MMM · HH:mm", Locale.getDefault()).format(Date(round.optLong("startedAt")))
/**
 * Any missing or unrecognised status falls through to "Guardado".
 */
fun roundStatus(round: JSONObject) = when (round.optString("status")) { "active" -> "En juego"; "interrupted" -> "Sin cierre manual"; "legacy" -> "Sin partidas definidas"; else -> "Guardado" }
/**
 * A BoxScope extension, so the panel can align itself inside the caller's box.
 */
@Composable fun BoxScope.RoundMenu(map: PlannerMapView, close: () -> Unit, history: (String?) -> Unit, scorecard: (String?) -> Unit, prepare: () -> Unit, notice: (String) -> Unit, statistics: (String?) -> Unit, penalties: (String?) -> Unit) {
    // Draws nothing while there is no session.
    val session = map.simulation.session ?: return
    val round = session.activeRound(); val finishState = remember { mutableStateOf(false) }; var confirmFinish by finishState
    // The scrim comes before the Surface so the panel sits above it. A tap outside the panel
    // closes the menu.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(.12f)).clickable { close() })
    // The panel sits on the side given by rightHand. The height cap plus vertical scroll keeps
    // every action reachable on short screens.
    Surface(Modifier.align(if (map.rightHand) Alignment.CenterEnd else Alignment.CenterStart).padding(10.dp).width(275.dp).heightIn(max = 580.dp), shape = RoundedCornerShape(24.dp), color = paper, shadowElevation = 8.dp) { Column(Modifier.verticalScroll(rememberScrollState()).padding(13.dp)) {
        Text("Partida de golf", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().background(Color(0xFF61753A), RoundedCornerShape(14.dp)).padding(9.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Spacer(Modifier.height(9.dp)); Text(roundLabel(session.roundSummary), fontWeight = FontWeight.ExtraBold); Text(roundStatus(session.roundSummary), fontSize = 11.sp, color = ink.copy(.58f))
        // A blank round id is passed as null, not as an empty string.
        Spacer(Modifier.height(10.dp)); ControlButton(if (round == null) "+ Comenzar nueva partida" else "Partida actual", primary = round == null) { if (round == null) prepare() else scorecard(session.roundSummary.optString("id").ifBlank { null }) }
        if (round == null && session.isLegacyRound) OutlinedButton({ map.simulation.migrateLegacyHistory(); map.changed.run(); notice("Registros anteriores organizados como una partida") }, Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Organizar registros anteriores", maxLines = 2) }
        // The menu closes after pause or resume even when the action failed; the failure shows
        // through notice. Finish only opens the confirmation dialog.
        if (round != null) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) { ControlButton("Pausar") { attempt(map, notice) { session.pauseRound() }; close() }; ControlButton("Finalizar", warning = true) { confirmFinish = true } } else ControlButton("Reanudar partida interrumpida", primary = true) { attempt(map, notice) { session.resumeSelectedRound() }; close() }
        Spacer(Modifier.height(6.dp)); MenuAction("Estadísticas y graficas") { statistics(null) }
        RoundMenuContent(round, session, prepare, map, notice, close, { scorecard(it.optString("id").ifBlank { null }) }, { statistics(it.optString("id").ifBlank { null }) }, { history(it.optString("id").ifBlank { null }) }, { penalties(it.optString("id").ifBlank { null }) }, finishState)
        // Real GPS play, and back to the simulation from it.
        HorizontalDivider(Modifier.padding(vertical = 7.dp), color = border)
        RealGpsOption(map, close, notice)
        if (!map.simulation.isSimulated) OutlinedButton({ attempt(map, notice) { map.simulation.useMode(true) }; close() }, Modifier.fillMaxWidth()) { Text("Volver a la simulación") }
        if (round?.optString("status") == "interrupted") MenuAction("Finalizar definitivamente") { attempt(map, notice) { map.simulation.finishRound() }; close() }
        Spacer(Modifier.height(7.dp))
        // Penalties with no windGroup count as public. The penalties callback gets null when no
        // round is shown.
        Row(Modifier.fillMaxWidth().background(Color(0xFFF4EEE2), RoundedCornerShape(16.dp)).padding(6.dp), horizontalArrangement = Arrangement.SpaceEvenly) { IconActionButton(Icons.Default.History, "Historial", "Registro e incidencias") { history(session.roundSummary.optString("id").ifBlank { null }) }; IconActionButton(Icons.Default.Tune, "Ajustes", "Preferencias y equipo activo") { notice("Ajustes: guardado automático e historial local activado") }; IconActionButton(Icons.Default.Gavel, "Penalizaciones", "Públicas ${session.penalties.count{it.opt("windGroup")==null}} · grupo ${session.penalties.count{it.opt("windGroup")!=null}}") { penalties(session.roundSummary.optString("id").ifBlank { null }) } }
    } }
    // Without a round the flag can be set but no dialog appears.
    if (confirmFinish && round != null) {
        // The hole count falls back to 0 when the round has no "holes" array.
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            confirmButton = {
                TextButton(onClick = {
                    attempt(map, notice) {
                        // If finishRound throws, the flag and close are skipped, so the dialog
                        // stays open and the notice explains why.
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
 * The map is refreshed only after the action succeeds. Any Exception becomes a notice, with a
 * fallback text when it has no message.
 */
private fun attempt(map: PlannerMapView, notice: (String) -> Unit, action: () -> Unit) = try { action(); map.changed.run(); map.invalidate() } catch (error: Exception) { notice(error.message ?: "No se pudo guardar la partida") }

/**
 * Disabled rows ignore taps and draw their label muted; highlighted rows get a tinted background
 * and semibold text.
 */
@Composable
internal fun MenuAction(label: String, highlight: Boolean = false, enabled: Boolean = true, action: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlight) Lime.copy(alpha = 0.55f) else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = action)
            .heightIn(min = 46.dp)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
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
    if (primary) Button(onClick, colors = ButtonDefaults.buttonColors(golfGreen)) { Text(text, maxLines = 2) }
    else OutlinedButton(onClick, colors = ButtonDefaults.outlinedButtonColors(contentColor = if (warning) bad else forest)) { Text(text, maxLines = 2) }
}

/** An icon with its title and a short detail under it. */
@Composable
private fun IconActionButton(icon: ImageVector, title: String, detail: String, onClick: () -> Unit) {
    Column(Modifier.widthIn(max = 82.dp).clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, title, tint = forest)
        Text(title, color = forest, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(detail, color = muted, fontSize = 9.sp, lineHeight = 11.sp, textAlign = TextAlign.Center)
    }
}

// The actions of RoundMenuContent. Those that change the round close the menu inside attempt, so a
// refused change leaves the menu open beside its notice.
internal fun continueAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.continueRound(); close() }
// With no round the card opens on an empty round, whose blank id stands for the setup before the
// first shot.
internal fun scorecardAction(scorecard: (JSONObject) -> Unit, round: JSONObject?) = scorecard(round ?: JSONObject())
internal fun statisticsAction(statistics: (JSONObject) -> Unit, round: JSONObject) = statistics(round)
internal fun historyAction(history: (JSONObject) -> Unit, round: JSONObject) = history(round)
internal fun penaltiesAction(penalties: (JSONObject) -> Unit, round: JSONObject) = penalties(round)
internal fun playHoleAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.playViewedHole(); close() }
internal fun reopenHoleAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.reopenHole(map.hole); close() }
internal fun finishHoleAction(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) = attempt(map, notice) { map.simulation.finishHole(); close() }
// Only asks for confirmation; the round is finished from the dialog.
internal fun finishRouteAction(confirmFinish: MutableState<Boolean>) { confirmFinish.value = true }
// Legacy rounds only have a history view, the rest open their scorecard.
internal fun savedRoundAction(r: JSONObject, history: (JSONObject) -> Unit, scorecard: (JSONObject) -> Unit) {
            if (r.optString("status") == "legacy") history(r)
            else scorecard(r)
}
