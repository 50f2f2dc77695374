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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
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
    val round = session.activeRound(); var confirmFinish by remember { mutableStateOf(false) }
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
        if (round?.optString("status") == "interrupted") MenuAction("Finalizar definitivamente") { attempt(map, notice) { session.finishRound() }; close() }
        Spacer(Modifier.height(7.dp))
        // Penalties with no windGroup count as public. The penalties callback gets null when the
        // list is empty.
        Row(Modifier.fillMaxWidth().background(Color(0xFFF4EEE2), RoundedCornerShape(16.dp)).padding(6.dp), horizontalArrangement = Arrangement.SpaceEvenly) { IconActionButton(Icons.Default.History, "Historial", "Registro e incidencias") { history(session.roundSummary.optString("id").ifBlank { null }) }; IconActionButton(Icons.Default.Tune, "Ajustes", "Preferencias y equipo activo") { notice("Ajustes: guardado automático e historial local activado") }; IconActionButton(Icons.Default.Gavel, "Penalizaciones", "Públicas ${session.penalties.count{it.windGroup==null}} · grupo ${session.penalties.count{it.windGroup!=null}}") { penalties(session.penalties.lastOrNull()?.id) } }
    } }
    // The session is read again at confirm time. If it is gone by then, finishRound is skipped but
    // the map is still refreshed.
    if (confirmFinish && round != null) AlertDialog(onDismissRequest = { confirmFinish = false }, confirmButton = { Button({ confirmFinish = false; attempt(map, notice) { map.simulation.session?.finishRound() }; close() }, colors = ButtonDefaults.buttonColors(golfGreen)) { Text("Finalizar") } }, dismissButton = { TextButton({ confirmFinish = false }) { Text("Volver") } }, title = { Text("¿Finalizar esta partida?") }, text = { Text("${roundLabel(round)}\nLa partida quedará cerrada y sus fotos se mantendrán guardadas localmente.") })
}
/**
 * The map is refreshed only after the action succeeds. Any Exception becomes a notice, with a
 * fallback text when it has no message.
 */
private fun attempt(map: PlannerMapView, notice: (String) -> Unit, action: () -> Unit) = try { action(); map.changed.run(); map.invalidate() } catch (error: Exception) { notice(error.message ?: "No se pudo guardar la partida") }
