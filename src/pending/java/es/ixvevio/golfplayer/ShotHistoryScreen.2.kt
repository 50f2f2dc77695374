package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-hole shot history: a grid of hole buttons, then either a list of the chosen hole's shots or
 * a map trace of the round. Shots can be saved from simulation, edited or undone here.
 */
@Composable
private fun ShotHistoryScreen(
    profile: Profile,
    store: RoundStore,
    map: PlannerMapView,
    session: SimulationSession,
    sim: SimulationOverlay,
    notice: (String) -> Unit,
    undo: () -> Unit,
    close: () -> Unit,
    active: Boolean,
    canEdit: Boolean
) {
    // Bumping this restarts the 5-second loader below, so a reload runs at once instead of waiting
    // for the next tick.
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on active, so the shown hole resets to the store's current hole whenever active flips.
    var hole by remember(active) { mutableIntStateOf(store.currentHole) }
    // An empty string means no shot is selected. It is compared with each shot's "id".
    var selected by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var saved by remember { mutableStateOf("") }
    var mapMode by remember { mutableStateOf(false) }
    var selectedRound by remember { mutableStateOf<JSONObject?>(null) }
    var loadedShots by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // Reloads rounds and shots every 5 seconds. A change of revision cancels this loop and starts
    // a fresh one.
    LaunchedEffect(revision) {
        while (true) {
            val loaded = withContext(Dispatchers.IO) {
                val finished = store.finishedRounds(profile)
                Pair(RoundStore.sorted(finished), store.currentShots(profile))
            }
            // Prefers the first sorted round not yet "played", else the first round. It stays null
            // when there are no finished rounds.
            selectedRound = loaded.first.firstOrNull { it.optString("status") != "played" }
                ?: loaded.first.firstOrNull()
            loadedShots = loaded.second
            delay(5_000L)
        }
    }
    // Faster shot-only refresh every 2 seconds. Any change to these keys restarts it.
    LaunchedEffect(selectedRound, loadedShots, hole, mapMode) {
        // Polling stops while the map is shown. The 5-second loader above keeps running.
        if (mapMode) return@LaunchedEffect
        while (true) {
            // A null result keeps the previous list.
            withContext(Dispatchers.IO) { store.currentShots(profile) }?.let { loadedShots = it }
            delay(2_000L)
        }
    }
    val round = selectedRound
    val shots = loadedShots
    // Only this hole's shots. The list, map selection and stroke count all use this subset.
    val local = shots.filter { it.optInt("hole") == hole }
    val pending = sim.pendingShot(store, hole)
    GolfChrome {
        Column(Modifier.safeDrawingPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Golpes por hoyo", color = forest, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${map.course.name} · ${if (session.simulated) "Simulación" else "GPS real"}",
                        color = muted,
                        fontSize = 12.sp
                    )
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
                // Six hole buttons per row. For example, 18 holes give three rows.
                ShotEdits.holes.chunked(6).forEach { row ->
                    Row(
                        Modifier,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { number ->
                            val hasShot = shots.any { it.optInt("hole") == number }
                            // The selected hole is filled with forest. Holes with at least one
                            // shot are tinted, and the rest are white.
                            Surface(
                                Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clickable {
                                        // Selection, open editor and message all belong to the
                                        // previous hole, so they are cleared on switch.
                                        hole = number
                                        selected = ""
                                        editing = null
                                        saved = ""
                                    },
                                RoundedCornerShape(12.dp),
                                if (hole == number) forest else
                                    if (hasShot) Color(0xFFE2EADF) else Color.White,
                                border = BorderStroke(1.dp, border)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                            Text(
                                        "$number",
                                        color = if (hole == number) Color.White else
                                            if (hasShot) forest else muted,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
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
                // Strokes are shots on the hole plus penalty strokes. For example, 4 shots and 1
                // penalty read "5 golpes".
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
                TextButton({ mapMode = !mapMode }) {
                    Icon(Icons.Default.Map, contentDescription = null)
                    Spacer(Modifier.width(5.dp))
                    Text(if (mapMode) "Lista" else "Mapa")
                }
            }
            if (saved.isNotEmpty()) {
                Text(
                    saved,
                    Modifier.padding(horizontal = 18.dp),
                    color = forest,
                    fontSize = 11.sp
                )
            }
            // The map needs a round. With none, the list is shown even in map mode.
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
                // The factory runs once per view. `{ hole }` reads the current hole on each call,
                // and the map callbacks invalidate the trace when layout or camera change.
                // Creating the view again replaces both callbacks on the map.
                AndroidView(
                    factory = { context ->
                        RoundTraceView(context) { hole }.also { view ->
                            map.onLayout = { view.invalidate() }
                            map.onCameraChanged = { view.invalidate() }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clipToBounds(),
                    update = { view ->
                        view.setRound(
                            round,
                            shots,
                            selected,
                            hole
                        )
                    }
                )
                // Looked up only within this hole's shots, so a selected id from another hole
                // shows no panel.
                val selectedShot = local.firstOrNull { it.optString("id") == selected }
                if (selectedShot != null) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The shot number comes from PenaltyData.number, not the list
                            // position, so the list and the editor number a shot the same way.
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
                        // Editing is only possible when canEdit is true.
                        Button(
                            onClick = { editing = selectedShot },
                            enabled = canEdit
                        ) { Text("Editar") }
                    }
                }
            } else {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // A placeholder card stands in for an empty hole.
                    if (local.isEmpty()) item {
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
                    items(local) { shot ->
                        Surface(
                            Modifier.clickable { selected = shot.optString("id") },
                            shape = RoundedCornerShape(16.dp),
                            color = if (
                                selected == shot.optString("id")
                            ) Color(0xFFE2EADF) else Color.White
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The photo is shown only when the shot has a non-empty image
                                // path.
                                if (shot.optString("imagePath").isNotEmpty()) {
                                    ShotPhoto(shot, Modifier.padding(11.dp))
                                }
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
                                Text(
                                    shot.optString("strength"),
                                    color = muted
                                )
                                // The penalty line appears only when the shot carries penalty
                                // data.
                                if (PenaltyData.load(shot).isNotEmpty()) {
                                    Text(
                                        "Penalidad: ${PenaltyData.summary(
                                            shot,
                                            profile.measurementUnit
                                        )}",
                                        color = muted,
                                        fontSize = 12.sp
                                    )
                                }
                                }
                                IconButton(
                                    { editing = shot },
                                    enabled = canEdit
                                ) { Icon(Icons.Default.Edit, "Editar", tint = forest) }
                            }
                        }
                    }
                }
            }
            // Shown only in list mode, with simulation enabled and a pending shot for this hole.
            // It can be used when simulating or once GPS is ready. Bumping revision makes the new
            // shot appear without waiting for the next poll.
            if (!mapMode && sim.enabled && pending != null) {
                OutlinedButton(
                    onClick = {
                        val club = sim.saveShot(session, hole, map, notice)
                        revision += 1
                        saved = "Golpe guardado: $club"
                    },
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    enabled = sim.isSimulated() || map.gps.ready()
                ) { Text("Guardar golpe") }
            }
            // Undo is offered only while active, when the last loaded shot is on this hole and the
            // hole's status is "playing".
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
    // The editor opens over the screen while a shot is set. The write runs on IO and is not
    // awaited. The message, reload and close happen right away, so the immediate reload may miss
    // the change, and a later poll then brings it in.
    editing?.let { shot ->
        ShotEditor(
            profile,
            shot,
            PenaltyData.number(round, shots, shot),
            { result ->
                scope.launch {
                    withContext(Dispatchers.IO) { store.updateShotDetails(shot, result) }
                }
                saved = "Cambios guardados."
                revision += 1
                editing = null
            },
            { editing = null }
        )
    }
}
