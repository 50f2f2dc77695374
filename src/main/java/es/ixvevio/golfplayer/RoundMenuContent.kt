/*
 * Builds the Compose body of the round menu from the current round JSON, the simulation session
 * and the planner map. With no round it offers only a start action and the scorecard. With a round
 * it adds the round's actions and the current hole's actions. Each button delegates to a helper
 * action that receives the callbacks it needs, and finished rounds from the session are listed at
 * the end.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Content of the round menu: a scrollable column with the round header, the action buttons
// and the list of saved rounds.
@Composable
internal fun RoundMenuContent(
    round: JSONObject?,
    session: SimulationSession,
    prepare: () -> Unit,
    map: PlannerMapView,
    notice: (String) -> Unit,
    close: () -> Unit,
    scorecard: (JSONObject) -> Unit,
    statistics: (JSONObject) -> Unit,
    history: (JSONObject) -> Unit,
    penalties: (JSONObject) -> Unit,
    confirmFinish: MutableState<Boolean>,
) {
    // The round menu's panel scrolls, and this content with it.
    Column(
        Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title takes weight 1f, so the close button is pushed to the row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Partida", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = close, contentPadding = PaddingValues(0.dp)) { Icon(Icons.Default.Close, "Cerrar") }
        }
        // Example: a round with 5 completed holes shows "5 hoyos terminados · " followed by its
        // label.
        Text(
            if (round == null) "Todo listo para jugar" else "${RoundData.completed(round)} hoyos terminados · ${roundLabel(round)}",
            color = muted, fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        // Both start labels call the same prepare callback; only the text depends on
        // session.simulated.
        if (round == null) MenuAction(if (session.simulated) "Empezar simulación" else "Empezar partida", highlight = true, action = prepare)
        else MenuAction("Continuar partida") { continueAction(map, close, notice) }
        if (round == null) Text("Revisa la salida y empieza a jugar. Tu categoría ya viene del perfil.", color = muted, fontSize = 12.sp, lineHeight = 17.sp)
        HorizontalDivider(Modifier.padding(vertical = 7.dp), color = border)
        // Shown even with no round, so scorecardAction receives a round that may be null.
        MenuAction("Tarjeta de juego") { scorecardAction(scorecard, round) }
        if (round != null) {
            MenuAction("Estadísticas de partida", highlight = true) { statisticsAction(statistics, round) }
            MenuAction("Golpes por hoyo") { historyAction(history, round) }
            MenuAction("Penalidades") { penaltiesAction(penalties, round) }
            HorizontalDivider(Modifier.padding(vertical = 7.dp), color = border)
            // Offered only while the simulation is in preview.
            if (map.simulation.preview()) MenuAction("Jugar este hoyo (${map.hole})", highlight = true) { playHoleAction(map, close, notice) }
            val current = RoundData.hole(round, map.hole)
            // A hole whose status is "completed" can be reopened; any other hole gets the finish
            // button. That button is disabled when the round has no entry for the hole, while
            // walking, or during preview.
            if (current?.optString("status") == "completed") MenuAction("Reabrir hoyo ${map.hole}") { reopenHoleAction(map, close, notice) }
            else MenuAction("Terminar hoyo ${map.hole}", enabled = current != null && !map.simulation.walking && !map.simulation.preview()) { finishHoleAction(map, close, notice) }
            // Passes the shared confirmFinish state instead of finishing the route here.
            MenuAction("Terminar recorrido") { finishRouteAction(confirmFinish) }
            MenuAction(if (session.simulated) "Nueva simulación" else "Nueva partida", action = prepare)
        }
        // Keeps every round whose status is not "active", including rounds with no status, which
        // read as "", and lists them in the reverse of session.rounds() order.
        val finished = session.rounds().filter { it.optString("status") != "active" }.asReversed()
        if (finished.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 7.dp), color = border)
            Text("Recorridos guardados", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Each saved round opens through savedRoundAction with the history and scorecard
            // callbacks.
            finished.forEach { saved ->
                MenuAction("${roundLabel(saved)} · ${RoundData.completed(saved)} hoyos") { savedRoundAction(saved, history, scorecard) }
            }
        }
    }
}
