package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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

@Composable
private fun RoundMenu(map: PlannerMapView,
                      history: (String?) -> Unit,
                      statistics: (String) -> Unit,
                      penalties: (String) -> Unit,
                      scorecard: (String?) -> Unit,
                      guide: () -> Unit,
                      notice: (String) -> Unit,
                      close: () -> Unit) {
    // Runs a simulation change and reports the reason to the user when it is refused
    fun attempt(action: () -> Unit) {
        try {
            action()
        } catch (e: IllegalStateException) {
            // Only IllegalStateException counts as a refusal; a null message shows an empty
            // notice, and other exceptions propagate.
            notice(e.message ?: "")
        }
        // Redraws after every attempt, including a refused one, so the map reflects whatever state
        // the simulation was left in.
        map.invalidate()
    }

    // Keyed on simulation and hole, so a pending confirmation is dropped when either changes.
    var confirmFinish by remember(map.simulation, map.hole) { mutableStateOf(false) }
    val round = map.simulation.round
    Column {
        if (map.simulation.targetFinished) {
            // close() sits inside attempt, so a refused change leaves the menu open beside its
            // notice.
            MenuAction("Continuar ronda", true) { attempt { map.simulation.continueRound(); close() } }
        }
        MenuAction("Ver tarjeta", enabled = round != null) { scorecard(round?.optString("id")) }
        if (round != null) {
            MenuAction("Estadísticas") { statistics(round.optString("id")) }
            MenuAction("Historial") { history(round.optString("id")) }
            MenuAction("Penalizaciones") { penalties(round.optString("id")) }
        }
        if (map.simulation.holeFinished) {
            MenuAction("Jugar hoyo", true) { attempt { map.simulation.playViewedHole(); close() } }
            MenuAction("Reabrir hoyo") { attempt { map.simulation.reopenHole(map.hole); close() } }
        } else {
            MenuAction("Terminar hoyo") { attempt { map.simulation.finishHole(); close() } }
        }
        // Only asks for confirmation; the round is finished from the dialog.
        MenuAction("Terminar ronda") { confirmFinish = true }
        // Legacy rounds only have a history view, the rest open their scorecard
        RecentRounds(history, { r ->
            if (r.optString("status") == "legacy") history(r.optString("id"))
            else scorecard(r.optString("id"))
        }, { close(); guide() })
        MenuAction("Guía") { close(); guide() }
    }
    // Without a round the flag can be set but no dialog appears.
    if (confirmFinish && round != null) {
        // The hole count falls back to 0 when the round has no "holes" array.
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            confirmButton = {
                TextButton(onClick = {
                    attempt {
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
            text = {
                Text(
                    "Has jugado " + (round.optJSONArray("holes")?.length() ?: 0) + " hoyos y terminado " +
                        RoundData.completed(round) +
                        ". Conservaremos también los golpes de hoyos sin terminar. Podrás revisar la tarjeta y las estadísticas después."
                )
            }
        )
    }
}

/**
 * Disabled rows ignore taps and draw their label muted; highlighted rows get a tinted background
 * and semibold text.
 */
@Composable
private fun MenuAction(label: String, highlight: Boolean = false, enabled: Boolean = true, action: () -> Unit) {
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
