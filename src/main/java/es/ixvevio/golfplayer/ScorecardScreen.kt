/*
 * Renders a round's scorecard in Compose and the dialogs that edit it. ScorecardScreen reads the
 * config from the session on every recomposition and shows a progress bar while none is available.
 * Otherwise it hands the config to scorecardBody, which builds a GameCard and lays out the
 * summary, the mode chips, the nine-hole tables and the notes. Four pieces of state are remembered
 * per round id and shared with the body: a revision counter, two dialog flags and the hole under
 * review. Every save goes first to the session and then through scorecardSaved, which bumps the
 * revision so the screen reads the saved config again.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

// Result, handicap summary and tee line of a scorecard.
@Composable
private fun ScorecardContent(
    card: GameCard,
    stableford: Boolean,
    config: JSONObject
) {
    // The headline column shows the Stableford points or the net result, then the counted holes,
    // the handicap lines and the tee line.
    Column(
        Modifier.fillMaxWidth().padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (stableford) "PUNTOS STABLEFORD" else "RESULTADO NETO",
                    color = lime,
                    fontSize = 10.sp,
                    letterSpacing = 1.sp
                )
                Text(
                    if (stableford) card.points?.let { "$it puntos" } ?: "—"
                    else card.net?.let {
                        // A net of 0 shows "Al par", +3 shows "3 arriba" and -2 shows "2 abajo". A
                        // null net or null points shows "—".
                        if (it == 0) "Al par" else "${abs(it)} ${if (it > 0) "arriba" else "abajo"}"
                    } ?: "—",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The provisional suffix is added only when the card says so. The count is the size of
        // card.counted, not the number of holes on the card.
        Text(
            "${card.counted.size} hoyos con resultado${if (card.provisional) " · provisional" else ""}",
            color = lime,
            fontSize = 12.sp
        )
        HorizontalDivider(color = lime.copy(alpha = 0.25f))
        HandicapSummaryLine("Hándicap exacto", ScorecardData.handicapLabel(card.index))
        // The playing handicap is converted to Double so the same label formatter as the exact
        // index can be used. A null value stays null.
        HandicapSummaryLine("Hándicap de juego", ScorecardData.handicapLabel(card.playing?.toDouble()))
        // The allowance is printed as stored, for example "95 %".
        HandicapSummaryLine("Porcentaje aplicado", "${card.allowance} %")
        Text(
            "El hándicap de juego ya incluye este porcentaje.",
            color = lime,
            fontSize = 10.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The ball colour and the tee name are both looked up with the same teeSet id from the
            // config, so they always describe the same tee set.
            TeeBall(
                ScorecardData.teeColor(config, config.optString("teeSet")),
                Modifier.size(22.dp)
            )
            Text(
                "${ScorecardData.teeName(config, config.optString("teeSet"))} · ${
                    ScorecardData.categoryName(config.optString("category"))
                }",
                color = Color.White,
                fontSize = 12.sp
            )
        }
    }
}

// One line of the handicap summary: the label on the left, its value on the right.
@Composable
private fun HandicapSummaryLine(label: String, value: String) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // The label sits at the start and the value at the end, because the row fills the width
        // and uses SpaceBetween.
        Text(label, color = lime, fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

// Saves a copy of the config with the chosen mode; on failure the error text is shown.
private fun saveScorecardMode(
    session: SimulationSession,
    roundId: String?,
    config: JSONObject,
    id: String,
    notice: (String) -> Unit,
    onSaved: () -> Unit
) {
    // The config is copied through its JSON text before "mode" is put, so the caller's object is
    // not changed if the save fails.
    try {
        session.saveScorecard(roundId, JSONObject(config.toString()).put("mode", id))
        // This runs only when saveScorecard returned without throwing.
        onSaved()
    } catch (e: Exception) {
        // Any exception becomes a notice, using its message or the generic text. The caller's
        // state is left as it was.
        notice(e.message ?: "No se pudo guardar")
    }
}

// Bumps the revision so the scorecard recomposes, then tells the map that its data changed.
internal fun scorecardSaved(map: PlannerMapView, revisionState: MutableIntState) {
    // The MutableIntState is used as a delegated property, so the increment below writes straight
    // into the shared counter.
    var revision by revisionState
    // ScorecardScreen reads this counter, so each increment makes it recompose and call
    // session.scorecard again.
    revision = revision + 1
    // Runs the map's changed callback after the counter is bumped.
    map.changed.run()
}

/**
 * Fills the screen with the paper colour and wraps the body in a Column, so the body's ColumnScope
 * modifiers such as weight have a column to measure against.
 */
@Composable
internal fun scorecardSurface(
    config: JSONObject,
    round: JSONObject?,
    shots: List<JSONObject>,
    close: () -> Unit,
    map: PlannerMapView,
    session: SimulationSession,
    updateHandicap: ((String) -> Unit)?,
    roundId: String?,
    statistics: (String) -> Unit,
    history: () -> Unit,
    penalties: (String) -> Unit,
    notice: (String) -> Unit,
    revision: MutableIntState,
    settings: MutableState<Boolean>,
    handicapEditor: MutableState<Boolean>,
    reviewing: MutableState<CardHole?>,
) = Surface(Modifier.fillMaxSize(), color = paper) {
    Column {
        scorecardBody(config, round, shots, close, map, session, updateHandicap, roundId, statistics, history, penalties, notice, revision, settings, handicapEditor, reviewing)
    }
}

// Scorecard content: the header, the round summary, the scoring-mode chips, the hole table and the notes.
// The round menu opens it for a round id, or for null before the first shot.
@Composable
internal fun ScorecardScreen(
    map: PlannerMapView, session: SimulationSession, roundId: String?, round: JSONObject?,
    shots: List<JSONObject>, notice: (String) -> Unit, statistics: (String) -> Unit,
    history: () -> Unit, penalties: (String) -> Unit,
    updateHandicap: ((String) -> Unit)?, close: () -> Unit
) = Column(Modifier.fillMaxSize().background(paper).safeDrawingPadding()) {
        // These four states are keyed on roundId. Opening another round resets the counter, closes
        // both dialogs and drops the hole under review.
        val revision = remember(roundId) { mutableIntStateOf(0) }
        val settings = remember(roundId) { mutableStateOf(false) }
        val handicapEditor = remember(roundId) { mutableStateOf(false) }
        val reviewing = remember(roundId) { mutableStateOf<CardHole?>(null) }
        // Read so the configuration is rebuilt after a scoring-mode change.
        revision.intValue
        // A null config is treated as still loading, and the screen shows only the progress bar.
        // Reading the card of a round may build and save it; a refused save leaves it null.
        val config = runCatching { session.scorecard(roundId) }.getOrNull()
        // The header row is drawn before the config check, so the title, the course name and the
        // back button show even while loading.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Tarjeta de juego", color = forest, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
                Text(map.course.name, color = muted, fontSize = 12.sp)
            }
            TextButton(close) { Text("Volver") }
        }
        // A null config, whether still loading or caused by a thrown exception, shows only the bar
        // and none of the card.
        if (config == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else {
            scorecardSurface(config, round, shots, close, map, session, updateHandicap, roundId, statistics,
                history, penalties, notice, revision, settings, handicapEditor, reviewing)
        }
}

// The card below the header, and the dialogs it opens: settings, handicap and hole review.
@Composable
private fun ColumnScope.scorecardBody(
    config: JSONObject, round: JSONObject?, shots: List<JSONObject>, close: () -> Unit, map: PlannerMapView,
    session: SimulationSession, updateHandicap: ((String) -> Unit)?, roundId: String?,
    statistics: (String) -> Unit, history: () -> Unit, penalties: (String) -> Unit, notice: (String) -> Unit,
    revision: MutableIntState, settings: MutableState<Boolean>, handicapEditor: MutableState<Boolean>,
    reviewing: MutableState<CardHole?>,
) {
            // The map is captured once, so every lambda below refers to the same PlannerMapView.
            val currentMap = map
            // The card is rebuilt from config, round and shots on each recomposition, so a save
            // that bumps the revision is reflected at once.
            val card = ScorecardData.card(config, round, shots)
            val mode = config.optString("mode")
            // Only the exact value "stableford" selects points. Any other mode, including a
            // missing one, is shown as net.
            val stableford = mode == "stableford"
            val actualTeeSet = config.optString("teeSet")
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The prefix reflects whether the session is simulated. Without a round, "Antes de
                // empezar" replaces the round label.
                Text("${if (session.simulated) "Simulación" else "GPS real"} · " +
                        (round?.let { roundLabel(it) } ?: "Antes de empezar"),
                        color = muted, fontSize = 12.sp)
                // The dark summary card; ScorecardContent draws its text in white and lime on this
                // forest background.
                Surface(shape = RoundedCornerShape(20.dp), color = forest) {
                    ScorecardContent(card, stableford, config) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Each chip compares the stored mode with its own id. Clicking a chip saves
                    // that id, even when it is already the selected mode.
                    listOf("net" to "Neto", "stableford" to "Stableford").forEach { (value, label) ->
                        FilterChip(
                            selected = config.optString("mode") == value,
                            onClick = { selectScoringMode(session, roundId, config, value, notice,
                                currentMap, revision) },
                            label = { ScorecardLabel(label) }, modifier = Modifier.weight(1f))
                    }
                }
                // The same button opens and closes the settings dialog. Its label depends on
                // whether the card can still be edited.
                OutlinedButton(onClick = { toggleSettings(settings) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Tune, null); ScorecardActionText(roundId, config)
                }
                // The handicap editor is offered only when the caller passes an updateHandicap
                // callback.
                if (updateHandicap != null) {
                    TextButton(onClick = { openHandicapEditor(handicapEditor) }) {
                        Icon(Icons.Default.Edit, null)
                        Text("Revisar o corregir el hándicap y la valoración")
                    }
                }
                // The issue and adjustment notes appear only when the card provides them.
                card.issue?.let { Text(it, color = forest, fontSize = 13.sp) }
                card.adjustmentNote?.let { Text(it, color = muted, fontSize = 12.sp) }
                if (config.optBoolean("completedFromCourse"))
                    Text("Datos de campo ausentes completados con la versión descargada. Se conservan tus golpes y la configuración original.",
                        color = muted, fontSize = 11.sp)
                // The rating line needs both values. The slope is truncated to an integer, and a
                // stored manualRating adds "introducida por ti".
                if (card.rating != null && card.slope != null)
                    Text("Valoración ${ScorecardData.decimal(card.rating)} · Slope ${card.slope.toInt()} · " +
                            "${ScorecardData.categoryName(config.optString("category"))}" +
                            if (config.has("manualRating")) " · introducida por ti" else "",
                        color = muted, fontSize = 11.sp)
                // Each hole number is mapped to a real length measured from that hole's actual
                // tee. Holes with no result are dropped, so looking them up later gives null and
                // they show as "—". If two holes share a number, associate keeps the last one.
                val holeLengths = card.holes.associate {
                    it.number to ScorecardLengths.real(currentMap.course, config, shots, it.number,
                        ScorecardData.actualTee(config, round, it.number))
                }.mapNotNull { (number, real) -> real?.let { number to it } }.toMap()
                // Only the card's configured tee set is used here, not the per-hole tees used for
                // the real lengths.
                val teeColor = ScorecardData.teeColor(config, actualTeeSet)
                // chunked(9) splits 18 holes into 1–9 and 10–18, and 12 holes into 9 and 3. It
                // never yields an empty chunk, so ScoreNine can call first and last. A tap on a
                // row goes to reviewHole.
                card.holes.chunked(9).forEach { ScoreNine(it, currentMap.unit, stableford,
                    holeLengths, teeColor) { hole -> reviewHole(roundId, notice, reviewing, hole) } }
                // The totals reuse holeLengths, so the real total covers the same holes as the
                // table rows.
                Surface(shape = RoundedCornerShape(14.dp), color = lime.copy(alpha = 0.6f)) {
                    LengthSummary(currentMap, card, holeLengths) }
                Text("Reales: longitud oficial ajustada desde la salida registrada hasta el centro del green, " +
                        "siguiendo el recorrido. Es una estimación, no la suma de tus golpes. — sin salida o " +
                        "datos; * suma parcial de los hoyos disponibles.", color = muted, fontSize = 11.sp)
                Text("★ = un golpe de ventaja; ★★ = dos; ★★★ = tres. −★ = un golpe que das. " +
                        "Son golpes, no puntos Stableford. Hcp = índice de dificultad del hoyo. " +
                        "* Resultado pendiente de revisión. … Hoyo en juego. R = bola recogida.",
                    color = muted, fontSize = 11.sp)
                Text("Toca un hoyo terminado para revisar su total, incluidos putts y penalizaciones. " +
                     "Los hoyos sin jugar no suman golpes ni puntos.", color = muted, fontSize = 12.sp)
                // Statistics, history and penalties are offered only for a saved round, since they
                // need its id.
                roundId?.let {
                    TextButton(onClick = { openStatistics(statistics, roundId) }) {
                        Icon(Icons.Default.QueryStats, null); Text("Abrir estadística y mejoras") }
                    TextButton(onClick = history) {
                        Icon(Icons.Default.History, null); Text("Buscar en historial y editar una partida") }
                    TextButton(onClick = { openPenalties(penalties, roundId) }) {
                        Icon(Icons.Default.Flag, null); Text("Resolver alertas y penalizaciones") }
                }
                // Shown only before any round exists, while the config is the one prepared for the
                // next round.
                if (round == null) Text("La partida empezará con el primer Golpear aquí. " +
                    "Esta configuración se conservará para ella.", color = muted, fontSize = 12.sp)
                // historicalSetup also decides whether the settings stay editable, as shown
                // further down.
                if (config.optBoolean("historicalSetup")) Text("Esta partida es anterior a la tarjeta: " +
                    "comprueba el hándicap y la valoración usados entonces.", color = muted, fontSize = 11.sp)
                Text("Cálculo según el Sistema Mundial de Hándicap. No actualiza tu hándicap federativo " +
                    "ni envía la vuelta a la federación.", color = muted, fontSize = 11.sp)
                // Trailing space, so the last note is not flush with the bottom of the scroll
                // area.
                Spacer(Modifier.height(16.dp))
            }
    // Each save bumps the revision, so the card is read again with what was saved.
    val saved = { scorecardSaved(currentMap, revision) }
    // The card is locked once the round has begun, unless it was rebuilt for a past round.
    if (settings.value) ScorecardSettings(config, { updated ->
        saveScorecard(session, roundId, currentMap, notice, settings, saved, updated)
    }, { settings.value = false }, roundId != null && !config.optBoolean("historicalSetup"), null,
        currentMap.profileCategory.takeIf { it in listOf("men", "women") })
    // The dialog needs both the flag and the callback. If the callback is null, the flag alone
    // shows nothing.
    if (handicapEditor.value && updateHandicap != null) {
        // The state lives inside this if, so it is discarded when the dialog closes. Each time the
        // dialog opens, the field starts again from the card's current index, or is empty when
        // there is none.
        val handicap = remember { mutableStateOf(card.index?.let(ScorecardData::handicapLabel) ?: "") }
        // Closing only clears the flag. Nothing is saved, and the text typed so far is dropped
        // together with the state.
        val close = { handicapEditor.value = false }
        // Input is cut to 7 characters. Saving keeps the dialog open on failure, so the typed text
        // can be corrected.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton({ saveHandicap(session, roundId, updateHandicap, notice, handicapEditor, saved, handicap.value) }) { Text("Guardar") }
            },
            dismissButton = {
                TextButton(close) { Text("Cancelar") }
            },
            title = { Text("Hándicap") },
            // HandicapUpdate parses the text on save; a value it refuses is told as a notice.
            text = {
                OutlinedTextField(
                    value = handicap.value,
                    onValueChange = { handicap.value = it.take(7) },
                    label = { Text("Índice de hándicap") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    // The review dialog stays open while a hole is set. A successful save, or a dismissal, sets it
    // back to null.
    reviewing.value?.let { hole ->
        ScoreReviewDialog(hole, { total, picked, reset ->
            saveReview(session, roundId, hole, notice, saved, reviewing, total, picked, reset)
        }) { reviewing.value = null }
    }
}

// The chosen mode is saved with the card; the card is then read again.
private fun selectScoringMode(session: SimulationSession, roundId: String?, config: JSONObject, id: String,
    notice: (String) -> Unit, map: PlannerMapView, revision: MutableIntState) =
    saveScorecardMode(session, roundId, config, id, notice) { scorecardSaved(map, revision) }

/**
 * Flips the flag, so the same button both opens and closes the settings dialog.
 */
private fun toggleSettings(settings: MutableState<Boolean>) { settings.value = !settings.value }

/**
 * Only opens the editor. Closing it is done by the dialog buttons or by a successful save.
 */
private fun openHandicapEditor(handicapEditor: MutableState<Boolean>) { handicapEditor.value = true }

/**
 * Forwards the round id to the caller's statistics navigation.
 */
private fun openStatistics(statistics: (String) -> Unit, roundId: String) = statistics(roundId)

/**
 * Forwards the round id to the caller's penalties screen.
 */
private fun openPenalties(penalties: (String) -> Unit, roundId: String) = penalties(roundId)

@Composable
private fun ScorecardLabel(label: String) {
    // Chip label with the default text style.
    Text(label)
}

/**
 * The editable wording is shown for the same two cases in which scorecardBody leaves the settings
 * unlocked: no round yet, or a rebuilt historical setup.
 */
@Composable
private fun RowScope.ScorecardActionText(roundId: String?, setup: JSONObject) =
    Text(
        if (roundId == null || setup.optBoolean("historicalSetup"))
            "Configurar antes de jugar"
        else
            "Datos de esta partida · fijados"
    )

// Only finished holes of a started round can be reviewed.
private fun reviewHole(
    roundId: String?,
    notice: (String) -> Unit,
    reviewing: MutableState<CardHole?>,
    hole: CardHole
) {
    // Without a round, or on an unplayed hole, the player is told that no strokes exist. A hole
    // still "playing" must be finished first. Every other status opens the review dialog.
    if (roundId != null && hole.status != "unplayed") {
        if (hole.status == "playing") {
            notice("Termina el hoyo desde Partida para revisar su resultado.")
        } else {
            reviewing.value = hole
        }
    } else {
        notice("Este hoyo todavía no tiene golpes registrados.")
    }
}

/**
 * Sums the official lengths of every hole on the card and the real lengths from the map built in
 * scorecardBody. How missing values are shown is left to ScorecardLengths.sum.
 */
@Composable
private fun LengthSummary(
    map: PlannerMapView,
    card: GameCard,
    actual: Map<Int, Double>
) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Text(
            "Longitud total · ${map.unit}",
            color = forest,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                "Oficiales · ${ScorecardLengths.sum(card.holes.map { it.meters }, map.unit)}",
                color = forest
            )
            Text(
                "Reales ≈ ${ScorecardLengths.sum(
                    card.holes.map { actual[it.number] },
                    map.unit
                )}",
                color = forest
            )
        }
    }
}

// Without a round the new tee set is applied to the planner right away.
private fun saveScorecard(
    session: SimulationSession,
    roundId: String?,
    map: PlannerMapView,
    notice: (String) -> Unit,
    settings: MutableState<Boolean>,
    saved: () -> Unit,
    updated: JSONObject
) {
    // The session save comes first. If it throws, the planner is left unchanged and the dialog
    // stays open with the notice.
    try {
        session.saveScorecard(roundId, updated)
        // With a round, the planner keeps its tee set. Only the setup for the next round moves the
        // planner to the new tees.
        if (roundId == null) {
            map.teeSet = updated.optString("teeSet")
            // The plan is rebuilt for the new tee set. The simulation then replays its hole step,
            // but only while it is enabled.
            map.buildPlan()
            if (map.simulation.enabled) {
                map.simulation.onHole()
            }
            // Requests a redraw so the map shows the rebuilt plan.
            map.invalidate()
        }
        // The revision is bumped before the dialog closes, so the card below it is read again with
        // the new tee set.
        saved()
        settings.value = false
    } catch (e: Exception) {
        notice(e.message ?: "No se pudo guardar")
    }
}

private fun saveHandicap(
    session: SimulationSession,
    roundId: String?,
    updateHandicap: (String) -> Unit,
    notice: (String) -> Unit,
    handicapEditor: MutableState<Boolean>,
    saved: () -> Unit,
    value: String
) {
    // HandicapUpdate parses and stores the value. On success the editor closes and the card is
    // refreshed.
    try {
        HandicapUpdate.save(session, roundId, value, updateHandicap)
        handicapEditor.value = false
        saved()
    } catch (e: Exception) {
        // On failure the editor stays open with the typed value, and the message is shown as a
        // notice.
        notice(e.message ?: "No se pudo actualizar el hándicap")
    }
}

private fun saveReview(
    session: SimulationSession,
    roundId: String?,
    hole: CardHole,
    notice: (String) -> Unit,
    saved: () -> Unit,
    reviewing: MutableState<CardHole?>,
    total: Int?,
    picked: Boolean,
    reset: Boolean
) {
    // The order matters: the score is written, the card is refreshed, and then the dialog closes.
    // If the write throws, the dialog stays open for another try.
    try {
        session.reviewScore(roundId, hole.number, total, picked, reset)
        saved()
        reviewing.value = null
    } catch (e: Exception) {
        notice(e.message ?: "No se pudo guardar")
    }
}

/**
 * A white, bordered section that holds one chunk of up to nine holes.
 */
@Composable
private fun ScoreNine(
    holes: List<CardHole>,
    unit: String,
    stable: Boolean,
    actual: Map<Int, Double>,
    teeColor: Color,
    review: (CardHole) -> Unit
) = Surface(
    shape = RoundedCornerShape(16.dp),
    color = Color.White,
    border = BorderStroke(1.dp, border)
) { Column { scoreNineContent(holes, unit, stable, teeColor, review, actual) } }

// Nine-hole section of the scorecard: its header, one row per hole with its
// score cells, and the totals row below a divider.
@Composable
private fun ColumnScope.scoreNineContent(
    holes: List<CardHole>,
    unit: String,
    stable: Boolean,
    teeColor: Color,
    review: (CardHole) -> Unit,
    actual: Map<Int, Double>
) {
    // Header, one row per hole, then the totals row. All three use the same seven column weights
    // so the columns line up.
    Column {
        // "Ida" only when the chunk starts at hole 1. A back-nine card whose first hole is 10 is
        // titled "Vuelta".
        Text(
            if (holes.first().number == 1) "Ida · hoyos ${holes.first().number}–${holes.last().number}"
            else "Vuelta · hoyos ${holes.first().number}–${holes.last().number}",
            modifier = Modifier.padding(12.dp),
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            color = forest,
        )
        // Seven header labels, one for each width in ScoreCells. The last column changes between
        // points and net.
        ScoreCells(
            listOf("Hoyo", "$unit\noficiales",
                "$unit\nreales",
                "Par", "Hcp", "Golpes",
                if (stable) "Puntos" else "Neto"),
            header = true, teeColor = teeColor)
        // Each row is clickable and hands its hole to review, which decides whether the review
        // dialog opens.
        holes.forEach { h ->
            Row(
                Modifier.fillMaxWidth()
                    // Even holes get a light stripe
                    .background(if (h.number % 2 == 0) paper.copy(alpha = 0.6f) else Color.White)
                    .semantics { holeSemantics(h) }
                    .clickable { review(h) }
                    .heightIn(min = 46.dp)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These weights repeat the widths list in ScoreCells (0.65, 1.1, 1.1, 0.95, 0.65,
                // 1.05, 1.05). Changing one requires changing the other.
                ScoreCell("${h.number}", 0.65f, bold = true,)
                ScoreCell(
                    h.meters?.let {
                        // Stored lengths are in meters. Planner.shown converts them to the map
                        // unit before rounding to a whole number.
                        Planner.shown(it, unit).roundToInt().toString()
                    } ?: "—",
                    1.1f, bold = false,)
                // The real length uses the same conversion. A hole missing from the map shows "—".
                ScoreCell(
                    actual[h.number]?.let { Planner.shown(it, unit).roundToInt() }
                        ?.toString() ?: "—",
                    1.1f, bold = false,)
                // Par and the handicap-stroke stars share one cell. The stars are drawn smaller
                // and on a single line.
                Row(
                    Modifier.weight(0.95f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(h.par?.toString() ?: "—", fontSize = 14.sp, color = forest)
                    // An empty string means no stars are drawn for this hole.
                    val ghosts = HandicapStrokes.stars(h.received)
                    if (ghosts.isNotEmpty()) Text(ghosts, fontSize = 9.sp, maxLines = 1,
                        color = Color(0xFF8B681A), modifier = Modifier.padding(start = 2.dp))
                }
                ScoreCell(h.strokeIndex?.toString() ?: "—", 0.65f, bold = false,)
                // scoreLabel is shown as given. It also feeds the row's accessibility text.
                ScoreCell(h.scoreLabel, 1.05f, bold = true,)
                // Stableford shows the hole's points. Net shows the relative value formatted by
                // ScorecardData.relative. A missing value shows "—".
                ScoreCell(
                    if (stable) h.points?.toString() ?: "—"
                    else h.net?.let { ScorecardData.relative(it) } ?: "—",
                    1.05f, bold = true,)
            }
        }
        // Separates the hole rows from the totals row.
        HorizontalDivider(color = border)
        // A hole counts once it is eligible and has a gross score or was picked up. A picked-up
        // hole with no gross therefore turns the strokes total into "—".
        val counted = holes.filter { it.eligible && (it.gross != null || it.pickedUp) }
        // Par is summed over every hole. Strokes, points and net are summed only over counted
        // holes, and the Hcp column stays blank. With no counted hole, points and net both show
        // "—".
        ScoreCells(listOf("Σ",
            ScorecardLengths.sum(holes.map { it.meters }, unit),
            ScorecardLengths.sum(holes.map { actual[it.number] }, unit),
            scoreNineSumOrDash(holes.map { it.par }),
            "", scoreNineSumOrDash(counted.map { it.gross }),
            if (stable) scoreNineSumOrDash(counted.map { it.points })
            else if (counted.isNotEmpty() && counted.all { it.net != null })
                ScorecardData.relative(counted.sumOf { it.net!! }) else "—"),
            header = true, teeColor = null)
    }
}

/**
 * The row is clickable, so screen readers get a full sentence for it. A missing stroke index or
 * received count is read as "sin datos".
 */
private fun SemanticsPropertyReceiver.holeSemantics(hole: CardHole) {
    val strokeIndex = hole.strokeIndex?.toString() ?: "sin datos"
    val received = hole.received?.toString() ?: "sin datos"
    contentDescription =
        "Hoyo ${hole.number}, ${hole.scoreLabel} golpes, hándicap de hoyo $strokeIndex, $received golpes de ventaja"
}

// The sum is shown only when every hole has a value; otherwise a dash.
private fun scoreNineSumOrDash(values: List<Int?>): String =
    values.takeIf { it.isNotEmpty() && it.all { value -> value != null } }
        ?.filterNotNull()
        ?.sum()
        ?.toString()
        ?: "—"

/**
 * One cell of a hole row, weighted to match the header column above it.
 */
@Composable
private fun RowScope.ScoreCell(value: String, weight: Float, bold: Boolean = false) {
    Text(
        value,
        modifier = Modifier.weight(weight),
        color = forest,
        fontSize = 13.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

/**
 * Header and totals rows. values must have at most seven entries, or widths[i] throws.
 */
@Composable
private fun ScoreCells(values: List<String>, header: Boolean, teeColor: Color? = null) {
    // Column weights shared with the ScoreCell calls in scoreNineContent.
    val widths = listOf(0.65f, 1.1f, 1.1f, 0.95f, 0.65f, 1.05f, 1.05f)
    Row(
        Modifier.fillMaxWidth().background(lime.copy(alpha = 0.5f)).padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        values.forEachIndexed { i, s ->
            Column(
                Modifier.weight(widths[i]),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header text is 10 sp because the labels wrap onto two lines. Other rows use 13
                // sp.
                Text(
                    s,
                    color = forest,
                    fontSize = (if (header) 10 else 13).sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // A colour bar is drawn under the official-lengths column only when a tee colour
                // is given. The totals row passes null, so it has none.
                if (i == 1 && teeColor != null) {
                    Box(
                        Modifier
                            .padding(top = 4.dp)
                            .width(25.dp)
                            .height(4.dp)
                            .background(teeColor, RoundedCornerShape(2.dp))
                            .border(0.5.dp, muted.copy(0.5f), RoundedCornerShape(2.dp))
                    )
                }
            }
        }
    }
}

// Settings dialog of a scorecard: builds its editable state from the config and shows the alert.
@Composable
fun ScorecardSettings(
    config: JSONObject,
    save: (JSONObject) -> Unit,
    close: () -> Unit,
    locked: Boolean = false,
    teeChoices: List<JSONObject>? = null,
    profileCategory: String? = null
) {
    // These remembers have no keys, so they are read from config only when the dialog enters
    // composition. Later changes to config do not reset them.
    val tee = remember { mutableStateOf(config.optString("teeSet")) }

    val category = remember { mutableStateOf(config.optString("category")) }

    // Missing values default to scope "all" and allowance 100.
    val scope = remember { mutableStateOf(config.optString("scope", "all")) }

    val allowance = remember { mutableIntStateOf(config.optInt("allowance", 100)) }

    // A stored index is shown with the handicap formatter. With no stored index the field starts
    // empty.
    val handicap = remember {
        mutableStateOf(ScorecardData.number(config.opt("handicapIndex"))?.let(ScorecardData::handicapLabel) ?: "")
    }

    // The draft is rebuilt from config and the current choices on every recomposition. This keeps
    // the rating lookup in step with what is currently selected.
    val draft = JSONObject(config.toString())
        .put("teeSet", tee.value)
        .put("category", category.value)
        .put("scope", scope.value)
        .put("allowance", allowance.intValue)

    // The rating that applies to the currently selected tee, category and scope, or null when
    // there is none.
    val existing = ScorecardData.rating(draft)

    // Keyed on the three selections, so changing any of them resets the checkbox. The == check is
    // JSONObject reference equality, so it is true only when rating returned the draft's own
    // stored manualRating object.
    val manual = remember(tee.value, category.value, scope.value) {
        mutableStateOf(existing != null && existing == draft.optJSONObject("manualRating"))
    }

    // Rating and slope are pre-filled only when the manual rating is in use. They are reset
    // whenever a selection key changes.
    val rating = remember(tee.value, category.value, scope.value) {
        mutableStateOf(if (manual.value && existing != null) ScorecardData.decimal(existing.optDouble("courseRating")) else "")
    }

    val slope = remember(tee.value, category.value, scope.value) {
        mutableStateOf(if (manual.value && existing != null) existing.optInt("slopeRating").toString() else "")
    }

    // A null index with a non-blank field marks the handicap as invalid.
    val index = ScorecardData.index(handicap.value)

    // A decimal comma is accepted, so "71,3" becomes 71.3.
    val cr = rating.value.replace(',', '.').toDoubleOrNull()

    // The slope must be a whole number, so "130" parses and "130,5" does not.
    val sr = slope.value.toIntOrNull()

    // A manual rating needs a finite course rating in 10..100 and a slope in 55..155.
    val valid = (handicap.value.isBlank() || index != null) && tee.value.isNotBlank() && (
        !manual.value || cr != null && cr.isFinite() && cr in 10.0..100.0 && sr != null && sr in 55..155
        )
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = {
                    if (!valid) {
                        // This guard covers a click that lands after valid became false. Past it,
                        // the draft drops any old manualRating and adds the current one when
                        // checked. A blank handicap is saved as JSONObject.NULL, so the key stays
                        // present.
                        return@TextButton
                    }

                    draft.remove("manualRating")
                    // ScorecardData.rating reads the manual rating only while its tee, category
                    // and scope match the card's.
                    if (manual.value) draft.put("manualRating", JSONObject().put("teeSet", tee.value).put("category", category.value).put("scope", scope.value).put("courseRating", cr).put("slopeRating", sr))
                    save(
                        JSONObject(draft.toString())
                            .put("handicapIndex", index ?: JSONObject.NULL)
                    )
                    close()
                }
            ) {
                // When locked, the confirm button reads as done but still saves the draft. With
                // every input disabled, that draft holds the values the dialog opened with.
                Text(if (locked) stringResource(R.string.done) else stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = close) { Text(if (locked) stringResource(R.string.close) else stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.settings)) },
        text = {
            scorecardSettingsContent(locked, teeChoices, config, profileCategory, index, existing, rating, slope, tee, category, scope, handicap, allowance, manual)
        }
    )
}

// Body of the scorecard settings panel: course tee and category
// choices, the play percentage, and the optional club rating entry.
@Composable
fun scorecardSettingsContent(
    locked: Boolean,
    teeChoices: List<JSONObject>?,
    config: JSONObject,
    profileCategory: String?,
    index: Double?,
    existing: JSONObject?,
    rating: MutableState<String>,
    slope: MutableState<String>,
    tee: MutableState<String>,
    category: MutableState<String>,
    scope: MutableState<String>,
    handicap: MutableState<String>,
    allowance: MutableIntState,
    manual: MutableState<Boolean>
) {
    // Height is capped at 520 dp, and the settings scroll inside the dialog.
    Column(
        Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The locked note explains why every input below is disabled.
        if (locked) {
            Text(
                "Barras, categoría y hándicap quedaron fijados al empezar. Podrás elegir otros en la próxima partida.",
                color = forest,
                fontSize = 13.sp
            )
        }
        Text("Barras de salida", fontWeight = FontWeight.SemiBold)
        // Uses the passed tee choices, or else the tees listed in the config, laid out two per
        // row.
        for (choiceGroup in (teeChoices ?: ScorecardData.tees(config)).chunked(2)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (choice in choiceGroup) {
                    // Selecting a chip stores its id. That id is what the draft and the rating
                    // lookup use as the tee set.
                    FilterChip(
                        modifier = Modifier.weight(1f),
                        selected = tee.value == choice.optString("id"),
                        onClick = { tee.value = choice.optString("id") },
                        enabled = !locked,
                        label = { Text(choice.optString("name")) }
                    )
                }
            }
        }
        Text("Valoración del campo", fontWeight = FontWeight.SemiBold)
        // When a profile category is given, it is shown as text and the radio buttons are hidden.
        // The category state itself is not changed.
        if (profileCategory != null) {
            Text("${ScorecardData.categoryName(profileCategory)} · de tu perfil", color = forest, fontSize = 13.sp)
        } else {
            // Three choices, each selectable by tapping the whole row or the radio button.
            for (value in listOf("men", "women", "unspecified")) {
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !locked) { category.value = value },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = category.value == value,
                        onClick = { category.value = value },
                        enabled = !locked
                    )
                    Text(ScorecardData.categoryName(value), fontSize = 12.sp)
                }
            }
            Text(
                "Elige la categoría que figure en la valoración del club; el color de las barras no la determina.",
                color = muted,
                fontSize = 11.sp
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The scope picks all 18 holes or one nine. It is one of the keys that resets the
            // manual rating fields.
            for ((value, label) in listOf("all" to "18 hoyos", "front" to "1–9", "back" to "10–18")) {
                FilterChip(
                    selected = scope.value == value,
                    onClick = { scope.value = value },
                    enabled = !locked,
                    label = { Text(label) }
                )
            }
        }

        // The field shows an error only when it holds text that ScorecardData.index cannot parse.
        // An empty field is allowed and saves no index.
        val shownHandicap = handicap.value
        OutlinedTextField(
            shownHandicap,
            { handicap.value = it },
            label = { Text("Hándicap") },
            supportingText = { Text("Ejemplo: 12,4") },
            isError = shownHandicap.isNotBlank() && index == null,
            enabled = !locked,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Text("Porcentaje de juego", fontWeight = FontWeight.SemiBold)
        Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        ) {
            // Only two allowances are offered. A stored value that is neither 100 nor 95 leaves
            // both chips unselected.
            for (value in listOf(100, 95)) {
                FilterChip(
                    selected = allowance.intValue == value,
                    onClick = { allowance.intValue = value },
                    enabled = !locked,
                    label = { Text("$value%") }
                )
            }
        }
        Text(
            "100% para tu partida. En competición, usa el porcentaje indicado por el comité; habitualmente 95% en individual. Cambiar a Stableford no cambia este porcentaje.",
            color = muted,
            fontSize = 11.sp
        )

        // Shows the looked-up rating with its raw values, or a note when none exists for this
        // selection.
        val ratingText = existing?.let { "Valoración ${it.opt("courseRating")} · Slope ${it.opt("slopeRating")}" }
            ?: "No hay valoración para esta selección."
        Text(ratingText, color = forest, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unchecking the box hides the fields but keeps their text. The next save then drops
            // manualRating.
            Checkbox(manual.value, { manual.value = it }, enabled = !locked)
            Text("Introducir valoración del club", fontSize = 12.sp)
        }
        if (manual.value) {
            // The rating text accepts a decimal comma, which is converted when validated.
            OutlinedTextField(
                rating.value, { rating.value = it },
                label = { Text("Valoración") },
                enabled = !locked, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            // The slope must fall in 55..155 for the dialog to be valid, but no error is shown on
            // the field itself.
            val manualSlope = slope.value
            OutlinedTextField(
                manualSlope, { slope.value = it },
                label = { Text("Slope") },
                isError = false, enabled = !locked, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The explanation changes with the scope, from the 18-hole formula to the nine-hole rule.
        Text(
            if (scope.value == "all")
                "Hcp de juego = (hándicap × Slope / 113 + valoración − par) × porcentaje. Se redondea solo al final."
            else
                "Para nueve hoyos se usa la mitad de tu hándicap, con la valoración, Slope y par de esos nueve. No se divide la valoración de 18 entre dos.",
            color = muted,
            fontSize = 11.sp
        )
        Text(
            "Los datos quedan guardados con esta partida. No cambian tu perfil ni la tarjeta publicada del campo.",
            color = muted,
            fontSize = 11.sp
        )
    }
}

@Composable
private fun ScoreReviewDialog(hole: CardHole, save: (Int?, Boolean, Boolean) -> Unit, close: () -> Unit) {
    // Without a gross score, the recorded strokes are offered only when some were recorded.
    val total = remember { mutableStateOf((hole.gross ?: hole.recorded.takeIf { it > 0 })?.toString() ?: "") }
    // Starts from the hole's current picked-up flag.
    val pickedUp = remember { mutableStateOf(hole.pickedUp) }
    ScoreReviewAlert(hole, save, close, total, pickedUp)
}

// Lets the player correct the stroke total of a hole or mark the ball as picked up.
// save receives (total, pickedUp, clearReview).
@Composable
private fun ScoreReviewAlert(
    hole: CardHole,
    save: (Int?, Boolean, Boolean) -> Unit,
    close: () -> Unit,
    total: MutableState<String>,
    pickedUp: MutableState<Boolean>,
) {
    // Save needs either a pick-up or a total in 1..99, so "0" keeps it disabled. With a pick-up,
    // whatever parses from the field is passed along, possibly null.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Hoyo ${hole.number} · revisar") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("${hole.recorded} golpes registrados. Indica el total real, incluidos putts y penalizaciones.", fontSize = 13.sp)
                // Input is cut to two characters, and the field is disabled while the ball is
                // marked as picked up.
                OutlinedTextField(
                    value = total.value,
                    onValueChange = { total.value = it.take(2) },
                    label = { Text("Golpes totales") },
                    singleLine = true,
                    enabled = !pickedUp.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking this re-enables Save even when the field is empty.
                    Checkbox(checked = pickedUp.value, onCheckedChange = { pickedUp.value = it })
                    Text("Bola recogida · 0 puntos Stableford", Modifier.weight(1f), fontSize = 12.sp)
                }
                Text("Esta revisión corrige la tarjeta. Conserva los palos, las posiciones y las distancias originales.", fontSize = 12.sp, color = muted)
                // Offered only for a hole that was already reviewed. It sends no total and no
                // pick-up, with the reset flag set.
                if (hole.reviewed) TextButton(onClick = { save(null, false, true) }) { Text("Quitar revisión", color = muted) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { save(total.value.toIntOrNull(), pickedUp.value, false) },
                enabled = pickedUp.value || total.value.toIntOrNull()?.let { it in 1..99 } == true,
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cerrar") } },
    )
}

/**
 * A ring of fixed colour, with a radius of the smaller side divided by 2.15, plus a small
 * tee-coloured bar centred in it. At 22 dp the radius is about 10.2 dp.
 */
@Composable
fun TeeBall(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawCircle(Color(0xFFE6C55A), radius = size.minDimension / 2.15f, style = Stroke(2.2.dp.toPx()))
        drawRect(color, topLeft = Offset(center.x - 1.1.dp.toPx(), center.y - 1.9.dp.toPx()), size = Size(2.2.dp.toPx(), 3.8.dp.toPx()))
    }
}

// Draws the tee ball: a filled body, an outline ring, a grid of dimples and a highlight.
private fun drawTeeBall(tee: Color, draw: DrawScope) {
    // The radius is 46% of the smaller side, so the ring's stroke stays inside the canvas.
    val r = draw.size.minDimension * 0.46f
    // Body
    draw.drawCircle(tee, r, draw.center)

    // Outline ring
    val ring = forest.copy(alpha = 0.25f)
    // A 1 dp ring of translucent forest drawn over the edge of the body.
    draw.drawCircle(ring, r, draw.center, style = Stroke(width = with(draw) { 1.dp.toPx() }))

    // Inner dimples (3x3 grid around the center)
    for (j in -1..1) {
        for (i in -1..1) {
            if (i * i + j * j >= 3) continue
            val dim = forest.copy(alpha = 0.18f)
            // Dimples have a radius of 0.08 r and are spaced 0.45 r from the centre along each
            // axis.
            draw.drawCircle(dim, r * 0.08f, draw.center + Offset(i * r * 0.45f, j * r * 0.45f))
        }
    }

    // Small highlight
    val hi = Color.White.copy(alpha = 0.6f)
    // The highlight is offset up and to the left of centre, with a radius of 0.16 r.
    draw.drawCircle(hi, r * 0.16f, draw.center + Offset(-r * 0.28f, -r * 0.36f))
}
