package es.ixvevio.golfplayer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Changing hole clears the selected and edited shot and the saved notice, so nothing from the
 * previous hole stays active.
 */
private fun resetHoleSelection(n: Int, hole: MutableIntState, selected: MutableState<String>, editing: MutableState<String>, saved: MutableState<String>) {
    writeHole(hole, n)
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
        val isCurrent = readHole(hole) == n
        Text(
            n.toString(),
            color = if (isCurrent) Color.White else forest,
            fontWeight = FontWeight.SemiBold
        )
        // Only holes with shots get the small dot; on the current hole it turns lime.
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

private fun toggleMapMode(mapMode: MutableState<Boolean>) {
    writeMapMode(mapMode, !readMapMode(mapMode))
}

@Composable
private fun RowScope.MapModeLabel(mapMode: MutableState<Boolean>) {
    // The label names the mode a tap switches to, not the one shown.
    Text(if (readMapMode(mapMode)) "Ver lista" else "Ver en mapa")
}

private fun PlannerMapView.createTraceView(hole: MutableIntState, context: Context): RoundTraceView {
    return RoundTraceView(
        context,
        course,
        readHole(hole),
        ::onTraceTapped
    ).apply {
        contentDescription = "Mapa de golpes. Toca una línea o su número para editar; arrastra para desplazar y usa dos dedos para ampliar."
    }
}

// The trace view's coordinate callback is not used on this screen.
private fun onTraceTapped(it: DoubleArray) {}

private fun bindTraceView(
    round: JSONObject,
    shots: List<JSONObject>,
    selected: MutableState<String>,
    hole: MutableIntState,
    view: RoundTraceView
) {
    // Taps on a line in the map set the same selection the list uses.
    view.shotSelected = {
        writeSelected(selected, it)
    }

    // The hole and selection are read again on every bind, so the view follows changes made after
    // it was created.
    view.show(round, shots, readHole(hole), readSelected(selected), false, null)
}

private fun startEditing(s: JSONObject, editing: MutableState<String>) {
    writeEditing(editing, s.optString("id"))
}

private fun LazyListScope.shotItems(
    local: List<JSONObject>,
    sim: SimulationOverlay,
    pending: JSONObject,
    map: PlannerMapView,
    session: SimulationSession,
    canEdit: Boolean,
    selected: MutableState<String>,
    editing: MutableState<String>,
    profile: Profile,
    active: Boolean,
    round: JSONObject,
    shots: List<JSONObject>
) {
    // The empty message is added in addition to the list, so the footer still follows it. Keys
    // must be unique: two shots with the same id make the lazy list throw.
    if (local.isEmpty()) item { emptyShotsMessage() }
    items(local, key = { it.optString("id") }) { s ->
        ShotRowItem(
            shot = s,
            sim = sim,
            pending = pending,
            map = map,
            session = session,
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

private fun finishRound(
    session: SimulationSession,
    sim: SimulationOverlay,
    hole: MutableIntState,
    notice: (String) -> Unit,
    map: PlannerMapView,
    revision: MutableIntState,
    saved: MutableState<String>
) {
    // The round ends at the current hole and the simulated position at the moment of the tap.
    updateSimulation(sim, notice, map, revision, saved) { session.finishHere(readHole(hole), sim.position) }
}
