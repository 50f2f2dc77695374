package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Scorecard content: the header, the round summary, the scoring-mode chips, the hole table and the notes.
@Composable
private fun ScorecardScreen(
    map: PlannerMapView, session: SimulationSession, roundId: String?, round: JSONObject?,
    shots: List<Shot>, notice: (String) -> Unit, statistics: (String) -> Unit,
    history: () -> Unit, penalties: (String) -> Unit,
    updateHandicap: ((String) -> Unit)?, close: () -> Unit
) = Column(Modifier.safeDrawingPadding()) {
        // All four states are keyed on roundId, so opening another round resets the revision
        // counter, closes the settings and handicap editor and drops any hole under review.
        val revision = remember(roundId) { mutableIntStateOf(0) }
        val settings = remember(roundId) { mutableStateOf(false) }
        val handicapEditor = remember(roundId) { mutableStateOf(false) }
        val reviewing = remember(roundId) { mutableStateOf<CardHole?>(null) }
        // Read so the configuration is rebuilt after a scoring-mode change.
        revision.intValue
        // A null config is treated as still loading, and the screen shows only the progress bar.
        val config = ScorecardData.currentConfig(roundId, session.simulated, map.course)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Tarjeta de juego", color = forest, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
                Text(map.course.name, color = muted, fontSize = 12.sp)
            }
            TextButton(close) { Text("Volver") }
        }
        // Everything below needs config, so nothing past the header is composed until it loads.
        if (config == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else {
            val currentMap = map
            val card = ScorecardData.card(config, round, shots)
            val mode = config.optString("mode")
            // optString gives an empty string for a missing mode, so only an exact "stableford"
            // switches to points. Anything else is shown as net.
            val stableford = mode == "stableford"
            // This is the configured tee set, used only for the colour. Lengths use the per-hole
            // tee from the round.
            val actualTeeSet = config.optString("teeSet")
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("${if (session.simulated) "Simulación" else "GPS real"} · " +
                        (round?.let { roundLabel(it) } ?: "Antes de empezar"),
                        color = muted, fontSize = 12.sp)
                Surface(shape = RoundedCornerShape(20.dp), color = forest) {
                    scorecardSummary(card, stableford, config) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    listOf("net" to "Neto", "stableford" to "Stableford").forEach { (value, label) ->
                        FilterChip(
                            selected = config.optString("mode") == value,
                            onClick = { selectScoringMode(session, roundId, config, value, notice,
                                currentMap, revision) },
                            label = { modeLabel(label) }, modifier = Modifier.weight(1f))
                    }
                }
                OutlinedButton(onClick = { toggleSettings(settings) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Tune, null); outlinedButtonLabel(roundId, config)
                }
                // The handicap editor is offered only when the caller supplies a handler.
                if (updateHandicap != null) {
                    TextButton(onClick = { openHandicapEditor(handicapEditor) }) {
                        Icon(Icons.Default.Edit, null)
                        Text("Revisar o corregir el hándicap y la valoración")
                    }
                }
                card.issue?.let { Text(it, color = forest, fontSize = 13.sp) }
                card.adjustmentNote?.let { Text(it, color = muted, fontSize = 12.sp) }
                if (config.optBoolean("completedFromCourse"))
                    Text("Datos de campo ausentes completados con la versión descargada. Se conservan tus golpes y la configuración original.",
                        color = muted, fontSize = 11.sp)
                // The line needs both rating and slope. The slope is truncated, not rounded, so
                // 125.9 shows as 125.
                if (card.rating != null && card.slope != null)
                    Text("Valoración ${ScorecardData.decimal(card.rating)} · Slope ${card.slope.toInt()} · " +
                            "${ScorecardData.categoryName(config.optString("category"))}" +
                            if (config.has("manualRating")) " · introducida por ti" else "",
                        color = muted, fontSize = 11.sp)
                // Lengths are keyed by hole number and built once per composition, so the nine
                // tables and the summary below share the same figures. Each hole uses the tee the
                // round actually recorded for it.
                val holeLengths = card.holes.associate {
                    it.number to ScorecardLengths.real(currentMap.course, config, shots, it.number,
                        ScorecardData.actualTee(config, round, it.number))
                }
                val teeColor = ScorecardData.teeColor(config, actualTeeSet)
                // Splits the card into nines: 18 holes give two tables, 9 give one, and 12 would
                // give a nine and a three.
                card.holes.chunked(9).forEach { ScoreNine(it, currentMap.unit, stableford,
                    holeLengths, teeColor) { hole -> onHoleClick(roundId, notice, reviewing, hole) } }
                Surface(shape = RoundedCornerShape(14.dp), color = lime.copy(alpha = 0.6f)) {
                    holeLengthsContent(currentMap, card, holeLengths) }
                Text("Reales: longitud oficial ajustada desde la salida registrada hasta el centro del green, " +
                        "siguiendo el recorrido. Es una estimación, no la suma de tus golpes. — sin salida o " +
                        "datos; * suma parcial de los hoyos disponibles.", color = muted, fontSize = 11.sp)
                Text("★ = un golpe de ventaja; ★★ = dos; ★★★ = tres. −★ = un golpe que das. " +
                        "Son golpes, no puntos Stableford. Hcp = índice de dificultad del hoyo. " +
                        "* Resultado pendiente de revisión. … Hoyo en juego. R = bola recogida.",
                    color = muted, fontSize = 11.sp)
                Text("Toca un hoyo terminado para revisar su total, incluidos putts y penalizaciones. " +
                     "Los hoyos sin jugar no suman golpes ni puntos.", color = muted, fontSize = 12.sp)
                // Statistics, history and penalties are tied to a saved round, so they are hidden
                // before a round id exists.
                roundId?.let {
                    TextButton(onClick = { openStatistics(statistics, roundId) }) {
                        Icon(Icons.Default.QueryStats, null); Text("Abrir estadística y mejoras") }
                    TextButton(onClick = history) {
                        Icon(Icons.Default.History, null); Text("Buscar en historial y editar una partida") }
                    TextButton(onClick = { openPenalties(penalties, roundId) }) {
                        Icon(Icons.Default.Flag, null); Text("Resolver alertas y penalizaciones") }
                }
                // A null round with a config means play has not started yet. The configuration
                // shown is the one the round will start with.
                if (round == null) Text("La partida empezará con el primer Golpear aquí. " +
                    "Esta configuración se conservará para ella.", color = muted, fontSize = 12.sp)
                if (config.optBoolean("historicalSetup")) Text("Esta partida es anterior a la tarjeta: " +
                    "comprueba el hándicap y la valoración usados entonces.", color = muted, fontSize = 11.sp)
                Text("Cálculo según el Sistema Mundial de Hándicap. No actualiza tu hándicap federativo " +
                    "ni envía la vuelta a la federación.", color = muted, fontSize = 11.sp)
                Spacer(Modifier.height(16.dp))
            }
        }
}
