package es.ixvevio.golfplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun correctionLabel(
    incident: JSONObject?,
    scope: RowScope,
) {
    // A shot with an incident gets a label that also mentions the penalty.
    Text(text = if (incident != null) "Corregir dónde cayó · penalidad" else "Corregir dónde llegó la bola")
}

private fun onCorrectLandingClick(
    shotId: String?,
    selected: MutableState<String?>,
    mapMode: MutableState<Boolean>,
    editing: MutableState<String?>,
) {
    // Selects the shot and switches to map mode, then clears editing so the inline editor does not
    // stay open over the map.
    setSelected(selected, shotId)
    setMapMode(mapMode, true)
    setEditing(editing, null)
}

@Composable
fun editPenaltyLabel(p: JSONObject) {
    // optInt gives 0 for a missing strokes field, so such a penalty shows as +0.
    Text(text = "Editar +${p.optInt("strokes")} · ${PenaltyData.label(p.optString("kind"))}")
}

private fun onEditPenaltyClick(
    p: JSONObject,
    penaltyId: MutableState<String?>,
    penalty: MutableState<Boolean>,
) {
    setPenaltyId(penaltyId, p.optString("id"))
    setPenalty(penalty, true)
}

// Opens the penalty editor without an existing penalty.
private fun onClearPenaltyClick(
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

private fun onClubChosen(
    session: SimulationSession,
    id: String,
    shotId: String?,
    sim: SimulationOverlay?,
    notice: (String) -> Unit,
    map: PlannerMapView,
    revision: MutableIntState,
    saved: MutableState<String?>,
    clubPicker: MutableState<Boolean>,
    club: Club,
) {
    // The picker closes only when updateShot reports success; on failure it stays open so the user
    // can pick again.
    if (updateShot(sim, notice, map, revision, saved) { saveClub(session, id, shotId, club) }) setClubPicker(clubPicker, false)
}

private fun saveClub(
    session: SimulationSession,
    id: String,
    shotId: String?,
    club: Club,
) {
    // shotId must be non-null here; the !! throws inside the updateShot block.
    ShotEdits.save(session, id, shotId!!, club = club)
}

private fun onClubPickerDismiss(clubPicker: MutableState<Boolean>) {
    setClubPicker(clubPicker, false)
}

private fun onPointPicked(
    session: SimulationSession,
    id: String,
    shotId: String?,
    which: String,
    sim: SimulationOverlay?,
    notice: (String) -> Unit,
    map: PlannerMapView,
    revision: MutableIntState,
    saved: MutableState<String?>,
    pointEditor: MutableState<String?>,
    point: DoubleArray,
    linked: Boolean,
) {
    // The point editor closes only when updateShot reports success; otherwise it stays open with
    // the picked point unsaved.
    if (updateShot(sim, notice, map, revision, saved) { savePoint(session, id, shotId, which, point, linked) }) {
        setPointEditor(pointEditor, null)
    }
}

private fun savePoint(
    session: SimulationSession,
    id: String,
    shotId: String?,
    which: String,
    point: DoubleArray,
    linked: Boolean,
) {
    // Only the point named by which is passed; the other is null. The same linked flag is passed
    // as both linkStart and linkEnd.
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

@Composable
private fun HistoryClubPicker(
    profile: Profile,
    shot: JSONObject,
    save: (Club) -> Unit,
    close: () -> Unit,
) {
    // A shot without clubKind is treated as an iron.
    val historical = Club(
        shot.optString("clubId"), shot.optString("clubName"), shot.optString("clubKind", "iron"), null, false,
    )
    // The shot's original club stays selectable even when it is no longer in the bag.
    val choices = ClubOrder.sorted(profile.clubs).run { if (any { it.id == historical.id }) this else listOf(historical) + this }
    // Selection starts on the club the shot was recorded with, so confirming without a change
    // saves that same club.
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
            // Keys are club ids. The historical club is prepended only when its id is absent from
            // the bag, so the prepend never adds a duplicate key.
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
