/*
 * Shows a round's shots as a full-screen dialog, with a grid of holes, the chosen hole's shots as
 * a list or as a trace map, and editors that correct a shot's club, its start or end point and its
 * penalties. ShotHistoryScreen holds all the screen state in remembered MutableState objects and
 * passes those same objects down to ShotHistoryContent and the editors, so a write anywhere
 * recomposes the screen. Shot and club edits go through updateShot, which saves through ShotEdits
 * or SimulationSession, replans and redraws the planner map, and bumps a revision counter. That
 * bump makes the round and its shots be read again from the session. Penalties are edited in
 * PenaltyScreen, whose saves go through savePenalty, and closing it from a shot also bumps the
 * revision.
 */
package es.ixvevio.golfplayer

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry point of the history. It draws nothing when the map has no simulation session. version is
 * a remember key, so a new value from the caller reloads the round and its shots. The editors are
 * drawn after the main dialog, so they appear above it.
 */
@Composable
fun ShotHistoryScreen(
    map: PlannerMapView,
    version: Int,
    profile: Profile,
    roundId: String?,
    close: () -> Unit,
    undo: () -> Unit,
    notice: (String) -> Unit
) {
    // The overlay is passed to the list rows for live distances, to updateShot for replanning and
    // to the editor for stopping the walk.
    val simulation = map.simulation
    // Returning here skips both the history dialog and every editor.
    val session = simulation.session ?: return
    // an explicit round wins; otherwise the active round is shown
    val targetRoundId = roundId ?: session.activeRound()?.optString("id")
    // Local reload counter. updateShot and onPenaltyDismiss increment it after a change, and it is
    // a key of the two lookups below.
    val revision = remember { mutableIntStateOf(0) }
    // round and shots are read again whenever the round id, the caller's version or the local
    // revision changes. With no round id both stay empty (null and an empty list).
    val round = remember(targetRoundId, version, revision.intValue) { targetRoundId?.let(session::round) }
    // Holds every shot of the round across all holes. The hole filter is applied later, so shot
    // numbering and neighbour lookups can see the whole round.
    val shots = remember(targetRoundId, version, revision.intValue) { targetRoundId?.let(session::shots).orEmpty() }
    // start on the current hole unless the round has no shots there
    val selectedHole = remember(targetRoundId) {
        // Keyed only by the round id, so reloads after an edit keep the hole the user picked. For
        // example, with map.hole 5 and shots only on holes 1 to 3, the screen opens on hole 1, the
        // hole of the first shot. With no shots at all it opens on hole 5.
        mutableIntStateOf(
            if (shots.none { it.optInt("hole") == map.hole } && shots.firstOrNull() != null)
                shots.first().optInt("hole") else map.hole
        )
    }
    // Whether the hole's shots are shown on the trace map (true) or as the card list (false). It
    // is not keyed, so it survives round reloads.
    val mapMode = remember { mutableStateOf(false) }
    // The shot selected in the list or on the trace; null when none is.
    val selectedClub = remember(targetRoundId) { mutableStateOf<String?>(null) }
    // Id of the shot whose editor dialog is open, or null when no editor is open. It is set by the
    // pencil, by the Editar button and by resetHoleSelection.
    val editingId = remember { mutableStateOf<String?>(null) }
    // While true the club picker is shown and the shot editor dialog is hidden.
    val adjustingClub = remember { mutableStateOf(false) }
    // Holds "start" or "end" for the point being corrected, or null when the point editor is
    // closed.
    val adjustingPoint = remember { mutableStateOf<String?>(null) }
    // While true the penalty screen is shown for the edited shot. penaltyEventId names the penalty
    // to open, or is null for a new one.
    val adjustingPenalty = remember { mutableStateOf(false) }
    val penaltyEventId = remember { mutableStateOf<String?>(null) }
    // The message of the last change saved here.
    val selectedTag = remember { mutableStateOf("") }
    // The shots of the hole shown. Used for the list, the hole's stroke count and the map-mode
    // selection.
    val cardHoleShots = shots.filter { it.optInt("hole") == selectedHole.intValue }
    // True only when the shown round is the session's active round. This enables the pending-shot
    // features and the undo button.
    val activeSelected = targetRoundId != null && targetRoundId == session.activeRound()?.optString("id")
    // legacy rounds stay read-only
    val editable = round != null && round.optString("status") != "legacy"
    // A pending shot is only looked up for the active round and for the hole the map is on.
    // Otherwise the Guardar golpe button and the live distance stay off.
    val pendingShot = if (activeSelected && selectedHole.intValue == map.hole)
        session.pending(selectedHole.intValue) else null

    // Full-width dialog, since usePlatformDefaultWidth is false, so the history covers the screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ShotHistoryContent(round, cardHoleShots, map, selectedHole, selectedClub, shots, simulation, pendingShot, session, editable, profile, activeSelected, notice, undo, close, editingId, selectedTag, mapMode, revision)
    }

    // The edited shot is searched in the whole round, not only in the shown hole. If a reload
    // removes it, no editor is drawn even though editingId keeps its value.
    val current = shots.firstOrNull { it.optString("id") == editingId.value }
    if (current != null && round != null && targetRoundId != null) {
        val shot = current
        val shotId = shot.optString("id")
        // The number shown in the title comes from PenaltyData.number, the same helper the list
        // rows use for "Golpe N".
        val penaltyNumber = PenaltyData.number(round, shots, shot)
        // Only the penalties attached to this shot get an edit button in the editor.
        val shotPenalties = PenaltyData.all(round).filter { it.optString("shotId") == shotId }
        // the shot dialog hides while one of its editors is open
        if (!adjustingClub.value && adjustingPoint.value == null && !adjustingPenalty.value) {
            // Dismissing the dialog and its Cerrar button both clear editingId, which closes the
            // editor. There is no dismiss button.
            AlertDialog(
                onDismissRequest = { closeShotEditor(editingId) },
                confirmButton = {
                    editButton(editingId)
                },
                dismissButton = null,
                title = {
                    ShotEditorTitle(penaltyNumber)
                },
                text = {
                    ShotEditorContent(shot, simulation, round, shotId, selectedClub, shotPenalties, adjustingClub, adjustingPoint, penaltyEventId, adjustingPenalty, mapMode, editingId)
                }
            )
        }
        // The picker closes itself through onClubChosen only when the save succeeds. The dismiss
        // button restores the shot dialog without saving.
        if (adjustingClub.value) {
            // The labelled lambda hands the chosen Club to onClubChosen together with all the
            // state that updateShot refreshes.
            HistoryClubPicker(profile, shot, pick@{
                onClubChosen(session, targetRoundId, shotId, simulation, notice, map, revision, selectedTag, adjustingClub, it)
            }) { onClubPickerDismiss(adjustingClub) }
        }
        // target is "start" or "end". It decides which end of the shot ShotEdits.save moves and
        // which neighbour is linked.
        adjustingPoint.value?.let { target ->
            HistoryPointEditor(map, round, shots, shot, target, { point, line ->
                // The line flag says whether the neighbouring shot moves with the point.
                point?.let { onPointPicked(session, targetRoundId, shotId, target, simulation, notice, map, revision, selectedTag, adjustingPoint, it, line) }
            }) { onPointEditorDismiss(adjustingPoint) }
        }

        if (adjustingPenalty.value) {
            // Opened with fromHistory true, so it goes straight to the form, and closing it runs
            // onPenaltyDismiss, which also reloads the history through the revision.
            PenaltyScreen(map, targetRoundId, { onPenaltyDismiss(adjustingPenalty, revision) }, notice, shotId, penaltyEventId.value, true)
        }
    }
}

/**
 * Body of the history dialog. It reads the state objects through delegates for display and writes
 * them through the helper functions, so every change lands in the state ShotHistoryScreen owns.
 */
@Composable
private fun ShotHistoryContent(
    round: JSONObject?,
    local: List<JSONObject>,
    map: PlannerMapView,
    holeState: MutableIntState,
    selectedState: MutableState<String?>,
    shots: List<JSONObject>,
    sim: SimulationOverlay,
    pending: JSONObject?,
    session: SimulationSession,
    canEdit: Boolean,
    profile: Profile,
    active: Boolean,
    notice: (String) -> Unit,
    undo: () -> Unit,
    close: () -> Unit,
    editing: MutableState<String?>,
    savedState: MutableState<String>,
    mapModeState: MutableState<Boolean>,
    revision: MutableIntState
) {
    // Read through delegates, so this composable recomposes when any of these four values changes.
    val hole by holeState
    val selected by selectedState
    val saved by savedState
    val mapMode by mapModeState
    Surface(Modifier.fillMaxSize(), color = Paper) {
        Column(Modifier.safeDrawingPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // Header. The subtitle shows the course name and whether the session is
                    // simulated or uses real GPS.
                    Text("Golpes por hoyo", color = forest, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${map.course.name} · ${if (session.simulated) "Simulación" else "GPS real"}",
                        color = muted,
                        fontSize = 12.sp
                    )
                    // The round label line only appears once a round has been found.
                    if (round != null) {
                        Text(
                            roundLabel(round),
                            color = muted,
                            fontSize = 11.sp
                        )
                    }
                }
                TextButton(onClick = close) { Text("Cerrar") }
            }
            Column(
                Modifier.padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // ShotEdits.holes is laid out six per row. Each cell takes equal weight within its
                // row.
                ShotEdits.holes.chunked(6).forEach { row ->
                    Row(
                        Modifier,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // hasShot looks at the whole round's shots, so every hole with at least
                        // one shot gets the tinted background and the dot.
                        row.forEach { number ->
                            val hasShot = shots.any { it.optInt("hole") == number }
                            Surface(
                                Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clickable {
                                        // Picking a hole also clears the selection, the open
                                        // editor and the saved message, since they belonged to the
                                        // previous hole.
                                        resetHoleSelection(number, holeState, selectedState, editing, savedState)
                                    },
                                RoundedCornerShape(12.dp),
                                if (hole == number) forest else
                                    if (hasShot) Color(0xFFE2EADF) else Color.White,
                                border = BorderStroke(1.dp, border)
                            ) {
                                HoleCell(number, hasShot, holeState)
                            }
                        }
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The stroke count is the number of shots on the hole plus what PenaltyData.total
                // gives for the round and hole.
                Text(
                    "Hoyo $hole · ${local.size + PenaltyData.total(
                        round,
                        hole
                    )} golpes",
                    Modifier.weight(1f),
                    color = forest,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The same button switches between the two modes. Its label names the mode it
                // switches to.
                TextButton({ toggleMapMode(mapModeState) }) {
                    Icon(Icons.Default.Map, contentDescription = null)
                    Spacer(Modifier.width(5.dp))
                    MapModeLabel(mapModeState)
                }
            }
            // The message stays until a hole change clears it, so it confirms the last save.
            if (saved.isNotEmpty()) {
                Text(
                    saved,
                    Modifier.padding(horizontal = 18.dp),
                    color = forest,
                    fontSize = 11.sp
                )
            }
            // Map mode needs a round, because bindTraceView takes a non-null one. Without a round
            // the list is shown even when mapMode is true.
            if (mapMode && round != null) {
                Text(
                    if (local.isEmpty()) {
                        "Todavía no hay golpes en este hoyo."
                    } else {
                        "Toca una línea o su número para seleccionar el golpe."
                    },
                    Modifier
                        .padding(horizontal = 18.dp)
                        .padding(bottom = 8.dp),
                    color = muted,
                    fontSize = 12.sp
                )
                // The factory runs once per view; each update shows the current hole and
                // selection.
                AndroidView(
                    factory = { context ->
                        map.createTraceView(holeState, context)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clipToBounds(),
                    update = { view ->
                        bindTraceView(round, shots, selectedState, holeState, view)
                    }
                )
                // The selection is searched only among the shown hole's shots, so a shot selected
                // on another hole shows no action row.
                val selectedShot = local.firstOrNull { it.optString("id") == selected }
                if (selectedShot != null) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Golpe ${PenaltyData.number(
                                    round,
                                    shots,
                                    selectedShot
                                )} · ${selectedShot.optString("clubName")}",
                                color = forest,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "Salida y llegada · palo · penalidades",
                                color = muted,
                                fontSize = 12.sp
                            )
                        }
                        // Editing is blocked for read-only rounds. Selection and viewing still
                        // work.
                        Button(
                            onClick = { startEditing(selectedShot, editing) },
                            enabled = canEdit
                        ) { Text("Editar") }
                    }
                }
            } else {
                // The list takes the remaining height with weight(1f), which leaves room for the
                // buttons below it.
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    shotItems(local, sim, pending, canEdit, selectedState, editing, profile, active, round, shots)
                }
            }
            // Shown only in list mode, with simulation enabled and a pending shot for this hole.
            // It can be used when simulating or once GPS is ready: the pending shot ends where the
            // player stands.
            if (!mapMode && sim.enabled && pending != null) {
                // The button is disabled in real-GPS mode until the GPS reports ready. In
                // simulation it is always enabled.
                OutlinedButton(
                    onClick = {
                        finishPendingShot(session, sim, holeState, notice, map, revision, savedState)
                    },
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    enabled = sim.isSimulated() || map.gps.ready()
                ) { Text("Guardar golpe") }
            }
            // Undo is offered only in list mode, for the active round, when the round's last shot
            // is on this hole and RoundData says the hole is still being played.
            if (!mapMode && active &&
                shots.lastOrNull()?.optInt("hole") == hole &&
                RoundData.hole(round, hole)?.optString("status") == "playing"
            ) {
                TextButton(undo, Modifier.padding(horizontal = 12.dp)) {
                    Text("Deshacer último golpe del hoyo")
                }
            }
        }
    }
}

/**
 * Switches the shown hole to n and clears the selection, the editor and the saved message in one
 * step, so nothing stays pointing at a shot of the old hole.
 */
private fun resetHoleSelection(n: Int, hole: MutableIntState, selected: MutableState<String?>, editing: MutableState<String?>, saved: MutableState<String>) {
    hole.intValue = n
    writeSelected(selected, null)
    writeEditing(editing, null)
    writeSaved(saved, "")
}

@Composable
private fun HoleCell(n: Int, played: Boolean, hole: MutableIntState) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        val isCurrent = hole.intValue == n
        Text(
            n.toString(),
            color = if (isCurrent) Color.White else forest,
            fontWeight = FontWeight.SemiBold
        )
        if (played) {
            Box(
                Modifier
                    .size(3.dp)
                    .background(
                        if (isCurrent) lime else forest,
                        RoundedCornerShape(2.dp)
                    )
            )
        }
    }
}

/**
 * Flips between list and map. The selection is kept, so a shot picked in the list stays selected
 * on the map.
 */
private fun toggleMapMode(mapMode: MutableState<Boolean>) {
    writeMapMode(mapMode, !readMapMode(mapMode))
}

@Composable
private fun RowScope.MapModeLabel(mapMode: MutableState<Boolean>) {
    // When the map is shown the label offers the list, and when the list is shown it offers the
    // map.
    Text(if (readMapMode(mapMode)) "Ver lista" else "Ver en mapa")
}

/**
 * The view starts on the hole that is shown when it is created. Later hole changes reach it
 * through bindTraceView.
 */
private fun PlannerMapView.createTraceView(hole: MutableIntState, context: Context): RoundTraceView {
    return RoundTraceView(
        context,
        course,
        hole.intValue,
        ::onTraceTapped
    ).apply {
        contentDescription = "Mapa de golpes. Toca una línea o su número para editar; arrastra para desplazar y usa dos dedos para ampliar."
    }
}

// The trace view's coordinate callback is not used on this screen.
private fun onTraceTapped(it: DoubleArray) {}

/**
 * Runs on every update. It reassigns the tap callback and redraws the round for the current hole
 * with the current selection.
 */
private fun bindTraceView(
    round: JSONObject,
    shots: List<JSONObject>,
    selected: MutableState<String?>,
    hole: MutableIntState,
    view: RoundTraceView
) {
    // A tap on a line or its number writes that shot's id into the shared selection, which the
    // list and the action row below the map also read.
    view.shotSelected = {
        writeSelected(selected, it)
    }

    view.show(round, shots, hole.intValue, readSelected(selected), false, null)
}

/**
 * Opening the editor only needs the shot's id, because ShotHistoryScreen looks the shot up again
 * after each reload.
 */
private fun startEditing(s: JSONObject, editing: MutableState<String?>) {
    writeEditing(editing, s.optString("id"))
}

/**
 * Fills the list: a message when the hole has no shots, one row per shot, then a footer spacer.
 */
private fun LazyListScope.shotItems(
    local: List<JSONObject>,
    sim: SimulationOverlay,
    pending: JSONObject?,
    canEdit: Boolean,
    selected: MutableState<String?>,
    editing: MutableState<String?>,
    profile: Profile,
    active: Boolean,
    round: JSONObject?,
    shots: List<JSONObject>
) {
    if (local.isEmpty()) item { emptyShotsMessage() }
    // Rows are keyed by shot id. LazyColumn requires these keys to be unique, so two shots with
    // the same id on one hole would break the list.
    items(local, key = { it.optString("id") }) { s ->
        ShotRowItem(
            shot = s,
            sim = sim,
            pending = pending,
            canEdit = canEdit,
            selected = selected,
            editing = editing,
            profile = profile,
            active = active,
            round = round,
            shots = shots
        )
    }
    item { shotListFooter() }
}

/**
 * Goes through updateShot, so a failure from finishHere reaches notice. On success the map replans
 * and the history reloads, which drops the finished shot's pending state.
 */
private fun finishPendingShot(
    session: SimulationSession,
    sim: SimulationOverlay,
    hole: MutableIntState,
    notice: (String) -> Unit,
    map: PlannerMapView,
    revision: MutableIntState,
    saved: MutableState<String>
) {
    // The hole's pending shot ends at the simulated or GPS position at the moment of the tap.
    updateShot(sim, notice, map, revision, saved) { session.finishHere(hole.intValue, sim.position) }
}

@Composable
private fun emptyShotsMessage() {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(18.dp)) {
            Text(
                "Todavía no hay golpes en este hoyo.",
                color = muted,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Room under the last card, so it clears the buttons below the list.
@Composable
private fun shotListFooter() {
    Spacer(Modifier.height(8.dp))
}

/**
 * One shot of the hole: its number and club, its distance and its start and end surfaces, and
 * its penalties. A tap selects it; the pencil opens its editor.
 */
@Composable
private fun ShotRowItem(
    shot: JSONObject,
    sim: SimulationOverlay,
    pending: JSONObject?,
    canEdit: Boolean,
    selected: MutableState<String?>,
    editing: MutableState<String?>,
    profile: Profile,
    active: Boolean,
    round: JSONObject?,
    shots: List<JSONObject>
) {
    // A tap writes this shot's id into the shared selection. The row is then tinted, and the same
    // shot is selected when switching to map mode.
    Surface(
        Modifier.clickable { selected.value = shot.optString("id") },
        shape = RoundedCornerShape(16.dp),
        color = if (
            selected.value == shot.optString("id")
        ) Color(0xFFE2EADF) else Color.White
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text column takes all the width left by the pencil button.
            Column(Modifier.weight(1f).padding(start = 13.dp, top = 11.dp, end = 11.dp, bottom = 11.dp)) {
            Text(
                "Golpe ${PenaltyData.number(
                    round,
                    shots,
                    shot
                )} · ${shot.optString("clubName")}",
                color = forest,
                fontWeight = FontWeight.SemiBold
            )
            // A shot closed by a penalty has no distance; the open shot of the round in play
            // measures up to where the player stands.
            val meters = RoundStatisticsData.distance(shot, round)
                ?: sim.lastDistance().takeIf { active && shot.optString("id") == pending?.optString("id") && !it.isNaN() }
            // The meters are converted with Planner.shown to the profile's unit and rounded. For
            // example, 147.6 shows as "148" followed by the unit.
            val distance = meters?.let { "${Math.round(Planner.shown(it, profile.unit))} ${profile.unit}" } ?: "Sin distancia"
            Text(
                "$distance · ${SimulationSession.surfaceName(shot.optJSONObject("startSurface"))} → " +
                    SimulationSession.surfaceName(shot.optJSONObject("endSurface")),
                color = muted
            )
            // Each penalty attached to this shot is listed as "+strokes · label", joined with ",
            // ". For example, two penalties read "Penalidad: +1 · A, +2 · B".
            val penalties = PenaltyData.all(round).filter { it.optString("shotId") == shot.optString("id") }
            if (penalties.isNotEmpty()) {
                Text(
                    "Penalidad: ${penalties.joinToString { "+${it.optInt("strokes")} · ${PenaltyData.label(it.optString("kind"))}" }}",
                    color = muted,
                    fontSize = 12.sp
                )
            }
            }
            // The pencil opens the editor directly, without selecting the row first. It is
            // disabled for read-only rounds.
            IconButton(
                { startEditing(shot, editing) },
                enabled = canEdit
            ) { Icon(Icons.Default.Edit, "Editar", tint = forest) }
        }
    }
}

/**
 * Title of the shot editor, using the shot number computed by the caller.
 */
@Composable
private fun ShotEditorTitle(
  number: Int,
) {
  Text("Editar golpe $number")
}

/**
 * Clearing the id makes ShotHistoryScreen stop drawing the editor.
 */
private fun closeShotEditor(editing: MutableState<String?>) {
  editing.value = null
}

@Composable
private fun ShotEditorContent(
  edited: JSONObject,
  sim: SimulationOverlay,
  round: JSONObject,
  shotId: String?,
  selected: MutableState<String?>,
  events: List<JSONObject>,
  clubPicker: MutableState<Boolean>,
  pointEditor: MutableState<String?>,
  penaltyId: MutableState<String?>,
  penalty: MutableState<Boolean>,
  mapMode: MutableState<Boolean>,
  editing: MutableState<String?>,
) {
  Column(
    Modifier.verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    Text(
      "Hoyo ${edited.optInt("hole")} \u00b7 ${edited.optString("clubName")}",
      color = forest,
      fontWeight = FontWeight.SemiBold,
    )
    // Only shown when the recorded start accuracy is a usable positive value
    edited.optDouble("startAccuracyMeters").takeIf { it.isFinite() && it > 0.0 }?.let { accuracy ->
      Text(
        "Precisi\u00f3n GPS del golpe: \u00b1${round(accuracy).toInt()} m",
        color = muted,
        fontSize = 12.sp,
      )
    }
    // Setting the flag hides this dialog, because ShotHistoryScreen only draws it while no editor
    // flag is set.
    TextButton(onClick = { clubPicker.value = true }) {
      Text("Cambiar palo")
    }
    // The simulated walk is stopped before the start-point editor opens.
    TextButton(onClick = {
      sim.stopWalking()
      pointEditor.value = "start"
    }) {
      Text("Ajustar inicio")
    }
    // shotId comes from optString in ShotHistoryScreen, so it is never null here. incident is the
    // penalty incident PenaltyData finds for this shot, if there is one.
    val incident = PenaltyData.incident(round, shotId!!)
    // A shot with an incident has its landing corrected in the penalty editor for that incident.
    // Any other shot opens the point editor on its end.
    TextButton(onClick = {
      if (incident != null) {
        penaltyId.value = incident.optString("id")
        penalty.value = true
      } else {
        sim.stopWalking()
        pointEditor.value = "end"
      }
    }) {
      // The label says which of the two paths the button takes.
      correctionLabel(incident, this)
    }
    // Selects this shot, switches the history to the map and closes the editor, so the shot is
    // highlighted on the trace.
    TextButton(onClick = {
      onShowOnMapClick(shotId, selected, mapMode, editing)
    }) {
      Text("Ver en mapa")
    }
    HorizontalDivider()
    // One edit button per penalty of this shot. Each opens the penalty screen on that penalty.
    events.forEach { event ->
      TextButton(onClick = {
        onEditPenaltyClick(event, penaltyId, penalty)
      }) {
        editPenaltyLabel(event)
      }
    }
    // Opens the penalty screen with no penalty id, so the form starts empty and is tied to this
    // shot.
    TextButton(onClick = {
      onAddPenaltyClick(penaltyId, penalty)
    }) {
      Text("A\u00f1adir penalizaci\u00f3n")
    }
  }
}

@Composable
fun correctionLabel(
    incident: JSONObject?,
    scope: RowScope,
) {
    // Used inside TextButton content, so it takes the row scope. The text depends only on whether
    // an incident exists.
    Text(text = if (incident != null) "Corregir dónde cayó · penalidad" else "Corregir dónde llegó la bola")
}

/**
 * The three writes happen together, so the map opens with this shot selected and the editor is
 * gone.
 */
private fun onShowOnMapClick(
    shotId: String?,
    selected: MutableState<String?>,
    mapMode: MutableState<Boolean>,
    editing: MutableState<String?>,
) {
    setSelected(selected, shotId)
    setMapMode(mapMode, true)
    setEditing(editing, null)
}

@Composable
fun editPenaltyLabel(p: JSONObject) {
    Text(text = "Editar +${p.optInt("strokes")} · ${PenaltyData.label(p.optString("kind"))}")
}

/**
 * Names the penalty to edit and raises the flag that shows PenaltyScreen.
 */
private fun onEditPenaltyClick(
    p: JSONObject,
    penaltyId: MutableState<String?>,
    penalty: MutableState<Boolean>,
) {
    setPenaltyId(penaltyId, p.optString("id"))
    setPenalty(penalty, true)
}

// Opens the penalty editor without an existing penalty.
private fun onAddPenaltyClick(
    penaltyId: MutableState<String?>,
    penalty: MutableState<Boolean>,
) {
    setPenaltyId(penaltyId, null)
    setPenalty(penalty, true)
}

@Composable
fun editButton(editing: MutableState<String?>) {
    TextButton(onClick = { onEditButtonClick(editing) }) { Text(text = "Cerrar") }
}

private fun onEditButtonClick(editing: MutableState<String?>) {
    setEditing(editing, null)
}

/**
 * Saves the chosen club. The picker closes only when updateShot reports success. On failure it
 * stays open and notice shows the reason.
 */
private fun onClubChosen(
    session: SimulationSession,
    id: String,
    shotId: String?,
    sim: SimulationOverlay?,
    notice: (String) -> Unit,
    map: PlannerMapView,
    revision: MutableIntState,
    saved: MutableState<String>,
    clubPicker: MutableState<Boolean>,
    club: Club,
) {
    if (updateShot(sim, notice, map, revision, saved) { saveClub(session, id, shotId, club) }) setClubPicker(clubPicker, false)
}

/**
 * Only the club is passed, so ShotEdits.save receives no point for the shot. shotId is non-null,
 * because it comes from optString.
 */
private fun saveClub(
    session: SimulationSession,
    id: String,
    shotId: String?,
    club: Club,
) {
    ShotEdits.save(session, id, shotId!!, club = club)
}

private fun onClubPickerDismiss(clubPicker: MutableState<Boolean>) {
    setClubPicker(clubPicker, false)
}

/**
 * Saves the corrected start or end point. The point editor closes only when the save succeeds. On
 * failure it stays open with the picked point so the user can try again.
 */
private fun onPointPicked(
    session: SimulationSession,
    id: String,
    shotId: String?,
    which: String,
    sim: SimulationOverlay?,
    notice: (String) -> Unit,
    map: PlannerMapView,
    revision: MutableIntState,
    saved: MutableState<String>,
    pointEditor: MutableState<String?>,
    point: DoubleArray,
    linked: Boolean,
) {
    if (updateShot(sim, notice, map, revision, saved) { savePoint(session, id, shotId, which, point, linked) }) {
        setPointEditor(pointEditor, null)
    }
}

/**
 * Only the end named by which gets the point and the other stays null. The link flag is passed as
 * both linkStart and linkEnd.
 */
private fun savePoint(
    session: SimulationSession,
    id: String,
    shotId: String?,
    which: String,
    point: DoubleArray,
    linked: Boolean,
) {
    ShotEdits.save(
        session, id, shotId!!,
        start = if (which == "start") point else null,
        end = if (which == "end") point else null,
        linkStart = linked, linkEnd = linked,
    )
}

private fun onPointEditorDismiss(pointEditor: MutableState<String?>) {
    setPointEditor(pointEditor, null)
}

// Bumping the revision makes the history reload after the penalty editor closes.
private fun onPenaltyDismiss(
    penalty: MutableState<Boolean>,
    revision: MutableIntState,
) {
    setPenalty(penalty, false)
    setRevision(revision, revisionOf(revision) + 1)
}

/**
 * The confirm button passes the selected Club to save. The dismiss button and a tap outside only
 * close the dialog.
 */
@Composable
private fun HistoryClubPicker(
    profile: Profile,
    shot: JSONObject,
    save: (Club) -> Unit,
    close: () -> Unit,
) {
    // Rebuilds the shot's recorded club from its own fields. A missing kind defaults to "iron".
    val historical = Club(
        shot.optString("clubId"), shot.optString("clubName"), shot.optString("clubKind", "iron"), null, false,
    )
    // The shot's original club stays selectable even when it is no longer in the bag.
    val choices = ClubOrder.sorted(profile.clubs).run { if (any { it.id == historical.id }) this else listOf(historical) + this }
    // Starts on the shot's current club. Without a key it keeps the user's choice across
    // recompositions while the dialog is open.
    var selected by remember { mutableStateOf(historical.id) }
    AlertDialog(
        onDismissRequest = close,
        title = { Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            GpText("Elegir palo usado", needsTone = true, style = MaterialTheme.typography.titleMedium)
            GpText(
                "Corrige el golpe histórico. Los demás golpes y la siguiente sugerencia no cambian.",
                needsTone = true,
                style = MaterialTheme.typography.bodySmall,
            ) } },
        text = { LazyColumn(Modifier.heightIn(max = 400.dp)) {
            // Clubs are keyed by id. Both the row and its radio button select the club.
            items(choices, key = { it.id }) { club ->
                Row(Modifier.fillMaxWidth().clickable { selected = club.id }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = club.id == selected, onClick = { selected = club.id })
                    Column(Modifier.weight(1f)) { GpText(club.name, needsTone = true)
                        GpText(ClubLabels.kind(club), needsTone = true, style = MaterialTheme.typography.bodySmall) }
                }
            }
        } },
        confirmButton = { GpButton(onClick = { choices.firstOrNull { it.id == selected }?.let(save) }) { Text(text = "Guardar corrección") } },
        dismissButton = { TextButton(onClick = close) { Text(text = "Mantener palo") } },
    )
}

/**
 * Runs one change to the round. On success the map replans from the changed shots and redraws,
 * the history reloads and says so; on failure the reason goes to notice and false comes back.
 */
private fun updateShot(
    sim: SimulationOverlay?,
    notice: (String) -> Unit,
    map: PlannerMapView,
    revision: MutableIntState,
    saved: MutableState<String>,
    change: () -> Unit,
): Boolean = try {
    change()
    // The simulation replans before the map's change listener and the redraw run.
    sim?.replan()
    map.changed.run()
    map.invalidate()
    // Incrementing the revision re-runs the remembered lookups in ShotHistoryScreen, so the list
    // shows the saved shot.
    revision.intValue = revision.intValue + 1
    saved.value = "Cambios guardados."
    true
} catch (error: Exception) {
    notice(error.message ?: "No se pudo guardar el cambio.")
    false
}

// Text in the app's ink, where the dialog's own tone would not read (needsTone).
@Composable
private fun GpText(text: String, needsTone: Boolean = false, style: TextStyle = LocalTextStyle.current) =
    Text(text, color = if (needsTone) ink else Color.Unspecified, style = style)

// The app's main action button, in forest.
@Composable
private fun GpButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    Button(onClick, colors = ButtonDefaults.buttonColors(containerColor = forest), content = content)

/**
 * Maps a club's kind to its label in the picker.
 */
private object ClubLabels {
    // The club kinds as the bag names them; any other kind reads as an iron.
    fun kind(club: Club) = when (club.kind) {
        "wood" -> "Madera"
        "hybrid" -> "Híbrido"
        "wedge" -> "Wedge"
        "putter" -> "Putter"
        else -> "Hierro"
    }
}

/**
 * Full-screen editor for one end of a shot. The user taps a new point, sees a preview of the round
 * with the point moved, and may move the neighbouring shot's shared end too. save receives the
 * point and the link flag.
 */
@Composable
private fun HistoryPointEditor(
    map: PlannerMapView,
    round: JSONObject,
    shots: List<JSONObject>,
    shot: JSONObject,
    which: String,
    save: (DoubleArray?, Boolean) -> Unit,
    close: () -> Unit,
) {
    // which is "start" or "end". It decides which neighbour is linked and which end the preview
    // and the save move.
    val editingStart = which == "start"
    // A missing arrival point falls back to the end of the provisional arrival.
    val initial = ShotEdits.point(shot, which)
        ?: if (!editingStart) shot.optJSONObject("provisionalArrival")?.let { ShotEdits.point(it, "end") } else null
    // Holds a copy, so taps and resets never write into an array that ShotEdits.point returned.
    // remember has no key, so the state lives as long as the editor is open.
    val point = remember { mutableStateOf(initial?.copyOf()) }
    // Stays false until the user taps the map. Until then the preview shows the saved shots, and
    // Guardar and Restablecer stay disabled.
    val touched = remember { mutableStateOf(false) }
    // Linked by default, so the neighbouring shot moves with the point unless the box is
    // unchecked.
    val linked = remember { mutableStateOf(true) }
    // Editing a start links to the previous shot's end, and editing an end links to the next
    // shot's start. When ShotEdits finds no linked neighbour, no checkbox is shown.
    val neighbor = if (editingStart) ShotEdits.linkedPrevious(round, shots, shot) else ShotEdits.linkedNext(round, shots, shot)
    // Preview the moved point on this shot and, while linked, on the adjoining end of the neighbouring shot.
    val preview = if (!touchedValue(touched) || pointValue(point) == null) shots else shots.map { item ->
        val sameId = item.optString("id"); val role = when { sameId == shot.optString("id") -> which; linkedValue(linked) && sameId == neighbor?.optString("id") -> if (editingStart) "end" else "start"; else -> null }
        // Changed shots are rebuilt from their JSON text before the point is put, so the round's
        // own shot objects stay unchanged. For example, when moving the end of shot 3 with the
        // link on, shot 3's "end" and the next shot's "start" both take the tapped point.
        if (role == null) item else JSONObject(item.toString()).apply { put(role, JSONArray(pointValue(point))) }
    }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Paper) {
            // Same lookup as initial. It is kept for the reset, so Restablecer returns to the
            // saved point or the provisional arrival.
            val original = ShotEdits.point(shot, if (editingStart) "start" else "end")
                ?: if (!editingStart) shot.optJSONObject("provisionalArrival")?.let { ShotEdits.point(it, "end") } else null
            // The trailing lambda is the reset. It clears touched and puts back a fresh copy of
            // the original point.
            historyPointEditorContent(editingStart, map, shot, round, preview, neighbor, point, touched, shots.toMutableList(), linked, close, save) {
                setTouchedValue(touched, false); setPointValue(point, original?.copyOf())
            }
        }
    }
}

/**
 * Plain reads and writes of the point editor's state. The functions below reach the same state
 * through them.
 */
private fun pointValue(point: MutableState<DoubleArray?>): DoubleArray? = point.value
private fun setPointValue(point: MutableState<DoubleArray?>, ds: DoubleArray?) { point.value = ds }
private fun touchedValue(touched: MutableState<Boolean>): Boolean = touched.value
private fun setTouchedValue(touched: MutableState<Boolean>, z: Boolean) { touched.value = z }
private fun linkedValue(linked: MutableState<Boolean>): Boolean = linked.value
private fun setLinkedValue(linked: MutableState<Boolean>, z: Boolean) { linked.value = z }
// The same state under the names the trace view's helpers below use.
private fun readPoint(point: MutableState<DoubleArray?>) = pointValue(point)
private fun writePoint(point: MutableState<DoubleArray?>, ds: DoubleArray) = setPointValue(point, ds)
private fun setTouched(touched: MutableState<Boolean>, z: Boolean) = setTouchedValue(touched, z)
private fun readLinked(linked: MutableState<Boolean>) = linkedValue(linked)
private fun setLinked(linked: MutableState<Boolean>, z: Boolean) = setLinkedValue(linked, z)

// Point editor for a shot: map to pick the point, optional link to the neighbouring shot, cancel and save buttons.
@Composable
private fun historyPointEditorContent(
  from: Boolean,
  map: PlannerMapView,
  shot: JSONObject,
  round: JSONObject,
  preview: List<JSONObject>,
  neighbor: JSONObject?,
  pointState: MutableState<DoubleArray?>,
  touchedState: MutableState<Boolean>,
  shots: MutableList<JSONObject>,
  linkedState: MutableState<Boolean>,
  close: () -> Unit,
  save: (DoubleArray, Boolean) -> Unit,
  reset: () -> Unit
) {
  // Body of the point editor. from is true when the start is edited. The trace shows preview, and
  // the buttons act on the shared state.
  Column(modifier = Modifier.safeDrawingPadding()) {
    Text(if (from) "¿Desde dónde golpeaste?" else "¿Dónde terminó el golpe?", color = forest, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(18.dp))
    Text("Toca el punto correcto. Puedes ampliar y desplazar el mapa.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp).padding(bottom = 10.dp))
    // The factory creates the view once with a tap callback that writes the point. Each update
    // redraws the preview with the current point.
    AndroidView(factory = { context -> createTraceView(map, shot, pointState, touchedState, context) }, update = { view -> showPreview(round, preview, shot, pointState, view) }, modifier = Modifier.fillMaxWidth().weight(1f).clipToBounds())
    val point = pointState.value
    // When a point exists, the surface under it is named from the course, so the user sees what a
    // save would record.
    if (point != null) {
      val name = (if (from) "Salida: " else "Llegada: ") + SimulationSession.surfaceName(ShotProgress.surface(map.course, point))
      Text(name, color = forest, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
    // The link option only appears when a neighbouring shot shares the point. Its text names that
    // shot by number.
    if (neighbor != null) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
      Checkbox(checked = linkedState.value, onCheckedChange = { check -> onLinkedChanged(linkedState, check) })
      Text(
        if (from) "Actualizar también la llegada del golpe ${PenaltyData.number(round, shots, neighbor)}, que comparte este punto." else "Actualizar también la salida del golpe ${PenaltyData.number(round, shots, neighbor)}, que comparte este punto.",
        color = forest, fontSize = 12.sp, modifier = Modifier.weight(1f)
      )
    }
    Text(if (from) "Se recalcularán la distancia y la superficie. El GPS actual no se mueve." else "Guardar fija esta llegada manualmente. Si hubo caída en agua o fuera de límites, indícala desde Penalidad.", color = muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().padding(16.dp)) {
      OutlinedButton({ close() }, modifier = Modifier.weight(1f)) { Text("Cancelar") }
      // Reset only makes sense after a tap, so it is disabled until touched is set.
      OutlinedButton({ reset() }, enabled = touchedState.value, modifier = Modifier.weight(1f)) { Text("Restablecer") }
      // Saving needs both a tap and a point. onPointSave checks the point again before calling
      // save.
      Button({ onPointSave(pointState, save, linkedState) }, enabled = touchedState.value && pointState.value != null, modifier = Modifier.weight(1f)) { Text("Guardar") }
    }
  }
}

// Helpers that build the trace view and wire the point editor's state to its save callback.

/** Crea la vista de traza de la ronda con el callback de toque que pobla el estado del punto. */
internal fun createTraceView(
    plannerMap: PlannerMapView,
    shot: JSONObject,
    pin: MutableState<DoubleArray?>,
    tap: MutableState<Boolean>,
    ctx: Context,
): RoundTraceView = RoundTraceView(ctx, plannerMap.course, shot.optInt("hole")) { p ->
    onTracePointPicked(pin, tap, p)
}

/** Guarda el punto tocado y marca el editor como modificado. */
internal fun onTracePointPicked(
    pin: MutableState<DoubleArray?>,
    tap: MutableState<Boolean>,
    p: DoubleArray,
) {
    writePoint(pin, p)
    setTouched(tap, true)
}

/** Muestra la ronda con la previsualizacion y el punto actual del tiro. */
internal fun showPreview(
    round: JSONObject,
    shots: List<JSONObject>,
    shot: JSONObject,
    pin: MutableState<DoubleArray?>,
    traceView: RoundTraceView,
) {
    traceView.show(round, shots, shot.optInt("hole"), shot.optString("id"), false, readPoint(pin))
}

/** Actualiza el estado de enlace. */
internal fun onLinkedChanged(linked: MutableState<Boolean>, by: Boolean) {
    setLinked(linked, by)
}

/** Entrega el punto elegido y el estado de enlace al callback de guardado, si hay punto. */
internal fun onPointSave(
    pin: MutableState<DoubleArray?>,
    save: (DoubleArray, Boolean) -> Unit,
    linked: MutableState<Boolean>,
) {
    val p = readPoint(pin) ?: return
    save(p, readLinked(linked))
}

/**
 * The penalties of a round (the active one when roundId is null): the list by hole, and the form
 * that adds, corrects or removes one through PenaltyData. Opened from a shot of the history
 * (fromHistory), it goes straight to the form for that shot, or for the penalty eventId names,
 * and closes with the form.
 */
@Composable
fun PenaltyScreen(
    map: PlannerMapView,
    roundId: String?,
    close: () -> Unit,
    notice: (String) -> Unit,
    shotId: String? = null,
    eventId: String? = null,
    fromHistory: Boolean = false
) {
    // Draws nothing when there is no session, or when there is neither a round id nor an active
    // round.
    val session = map.simulation.session ?: return
    val targetRoundId = roundId ?: session.activeRound()?.optString("id") ?: return
    // Local reload counter. It is incremented when the form returns to the list.
    var revision by remember { mutableIntStateOf(0) }
    // A round that cannot be found also draws nothing.
    val round = remember(targetRoundId, revision) { session.round(targetRoundId) } ?: return
    val shots = remember(targetRoundId, revision) { session.shots(targetRoundId) }
    // null shows the list; "" a new penalty; any other value is the id of the penalty edited.
    var form by remember { mutableStateOf(if (fromHistory) eventId.orEmpty() else null) }
    // From the history, finishing the form closes the whole screen. Otherwise it returns to the
    // list and increments revision so the list reads the saved penalties.
    val done: () -> Unit = { if (fromHistory) close() else { form = null; revision++ } }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Paper) {
            val edited = form
            if (edited != null) {
                // The penalty is looked up by the form's value. When no penalty has that id, the
                // form opens as a new penalty, since event is then null.
                PenaltyForm(map, session, round, shots, PenaltyData.all(round).firstOrNull { it.optString("id") == edited }, shotId, notice, done)
            } else Column(
                Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Penalidades", Modifier.weight(1f), color = forest, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = close) { Text("Cerrar") }
                }
                // sortedBy is stable, so penalties on the same hole keep the order PenaltyData.all
                // gave.
                val events = PenaltyData.all(round).sortedBy { it.optInt("hole") }
                if (events.isEmpty()) Text("No hay penalidades en esta partida.", color = muted)
                events.forEach { event ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Hoyo ${event.optInt("hole")} · +${event.optInt("strokes")} · ${PenaltyData.label(event.optString("kind"))}",
                                color = forest, fontWeight = FontWeight.SemiBold
                            )
                            if (event.optString("reason").isNotBlank()) Text(event.optString("reason"), color = muted, fontSize = 12.sp)
                        }
                        // Editar puts that penalty's id into form, which replaces the list with
                        // its form.
                        TextButton({ form = event.optString("id") }) { Text("Editar") }
                    }
                }
                Primary("Añadir penalidad") { form = "" }
            }
        }
    }
}

/**
 * The form of one penalty: hole, shot, reason, strokes, a note (required for an infraction) and,
 * for a ball incident, where the ball went, tapped on the hole's map or left unknown.
 */
@Composable
private fun PenaltyForm(
    map: PlannerMapView,
    session: SimulationSession,
    round: JSONObject,
    shots: List<JSONObject>,
    event: JSONObject?,
    shotId: String?,
    notice: (String) -> Unit,
    done: () -> Unit
) {
    // For an existing penalty the shot comes from its own shotId, and the shotId parameter is only
    // used for a new one.
    val shot = shots.firstOrNull { it.optString("id") == (event?.optString("shotId") ?: shotId) }
    // The hole comes from the penalty, then from the shot, then from the hole the map is on.
    var hole by remember { mutableIntStateOf(event?.optInt("hole") ?: shot?.optInt("hole") ?: map.hole) }
    // "" means no shot, which only an infraction allows.
    var chosen by remember { mutableStateOf(shot?.optString("id").orEmpty()) }
    // A new penalty starts as kind "ob" worth one stroke. strokes is kept as the text used by
    // ChoiceRow.
    var kind by remember { mutableStateOf(event?.optString("kind") ?: "ob") }
    var strokes by remember { mutableStateOf(event?.optInt("strokes")?.toString() ?: "1") }
    var reason by remember { mutableStateOf(event?.optString("reason").orEmpty()) }
    // An existing penalty's incident point is read back so it shows on the map.
    var point by remember { mutableStateOf(event?.let { RoundStatisticsData.point(it, "incident") }) }
    // Hole numbers come from the round's "holes" array, sorted. A round without that array offers
    // no hole choices.
    val holes = (0 until (round.optJSONArray("holes")?.length() ?: 0)).map { round.getJSONArray("holes").getJSONObject(it).optInt("number") }.sorted()
    Column(
        Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(if (event == null) "Añadir penalidad" else "Corregir penalidad", color = forest, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Hoyo", color = muted, fontSize = 12.sp)
        // Changing hole clears the shot and the point, which belonged to the other hole.
        holes.chunked(6).forEach { row ->
            ChoiceRow(row.map { "$it" to "$it" }, "$hole") { hole = it.toInt(); chosen = ""; point = null }
        }
        Text("Golpe", color = muted, fontSize = 12.sp)
        // Only the chosen hole's shots are offered, three per row, each named by its shot number.
        shots.filter { it.optInt("hole") == hole }.chunked(3).forEach { row ->
            ChoiceRow(row.map { it.optString("id") to "Golpe ${PenaltyData.number(round, shots, it)}" }, chosen) { chosen = it }
        }
        Text("Motivo", color = muted, fontSize = 12.sp)
        PenaltyData.kinds.chunked(2).forEach { row ->
            ChoiceRow(row.map { it to PenaltyData.label(it) }, kind) { kind = it }
        }
        // Strokes are limited to one or two, so strokes.toInt() below always gets a number for a
        // new penalty.
        ChoiceRow(listOf("1" to "+1 golpe", "2" to "+2 golpes"), strokes) { strokes = it }
        // The field's label turns into the infraction note for an infraction, and is otherwise
        // optional.
        Field(reason, { reason = it }, if (kind == "infraction") "Infracción" else "Nota (opcional)")
        if (kind != "infraction") {
            Text("Toca dónde cayó la bola, o déjalo sin marcar si no se sabe.", color = muted, fontSize = 12.sp)
            // The view is created for the hole that is chosen at creation, and each update shows
            // the chosen hole, shot and point. A tap stores the point.
            AndroidView(
                factory = { context -> RoundTraceView(context, map.course, hole) { point = it } },
                modifier = Modifier.fillMaxWidth().height(260.dp).clipToBounds(),
                update = { view -> view.show(round, shots, hole, chosen, false, point) }
            )
            point?.let { Text("Caída: " + SimulationSession.surfaceName(ShotProgress.surface(map.course, it)), color = forest, fontSize = 13.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(done, Modifier.weight(1f)) { Text("Cancelar") }
            // Only an existing penalty can be removed. The removal goes through savePenalty like a
            // save.
            if (event != null) OutlinedButton({
                savePenalty(map, notice, done) { PenaltyData.remove(session, round.optString("id"), event.optString("id")) }
            }, Modifier.weight(1f)) { Text("Quitar") }
            Button({
                savePenalty(map, notice, done) {
                    // A new penalty passes a null id. An empty shot choice becomes null. An
                    // infraction drops any point picked while another kind was chosen. The current
                    // time is recorded with the save.
                    PenaltyData.save(session, round.optString("id"), event?.optString("id"), hole, chosen.ifEmpty { null }, kind,
                        strokes.toInt(), reason, if (kind == "infraction") null else point, System.currentTimeMillis())
                }
            }, Modifier.weight(1f)) { Text("Guardar") }
        }
    }
}

// The map redraws after the change, as the hole's strokes changed; a refused change says why.
private fun savePenalty(map: PlannerMapView, notice: (String) -> Unit, done: () -> Unit, change: () -> Unit) {
    try {
        change()
        map.changed.run()
        map.invalidate()
        done()
    } catch (error: Exception) {
        notice(error.message ?: "No se pudo guardar la penalidad.")
    }
}

// The history's state, read and written through these, as the point editor's is above.
private fun readSelected(selected: MutableState<String?>): String? = selected.value
/**
 * Writing null clears the selection, which leaves map mode without an action row.
 */
private fun writeSelected(selected: MutableState<String?>, id: String?) { selected.value = id }
private fun setSelected(selected: MutableState<String?>, id: String?) = writeSelected(selected, id)
private fun writeEditing(editing: MutableState<String?>, id: String?) { editing.value = id }
private fun setEditing(editing: MutableState<String?>, id: String?) = writeEditing(editing, id)
private fun writeSaved(saved: MutableState<String>, text: String) { saved.value = text }
private fun readMapMode(mapMode: MutableState<Boolean>): Boolean = mapMode.value
private fun writeMapMode(mapMode: MutableState<Boolean>, z: Boolean) { mapMode.value = z }
private fun setMapMode(mapMode: MutableState<Boolean>, z: Boolean) = writeMapMode(mapMode, z)
private fun setPenaltyId(penaltyId: MutableState<String?>, id: String?) { penaltyId.value = id }
private fun setPenalty(penalty: MutableState<Boolean>, z: Boolean) { penalty.value = z }
private fun setClubPicker(clubPicker: MutableState<Boolean>, z: Boolean) { clubPicker.value = z }
private fun setPointEditor(pointEditor: MutableState<String?>, which: String?) { pointEditor.value = which }
/**
 * Read and write of the history's revision. onPenaltyDismiss increments it through these two.
 */
private fun revisionOf(revision: MutableIntState): Int = revision.intValue
private fun setRevision(revision: MutableIntState, value: Int) { revision.intValue = value }
