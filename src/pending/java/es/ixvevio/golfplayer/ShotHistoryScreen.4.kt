package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import org.json.JSONArray
import org.json.JSONObject

private fun LazyListScope.clubPickerItems(choices: List<Club>, selected: MutableState<String>) =
    items(choices.size, key = { choices[it].id }) { index ->
        ClubChoiceRow(choices[index], clubPickerSelectedId(selected) == choices[index].id) {
            setClubPickerSelectedId(selected, it.id)
        }
    }

@Composable
private fun ClubPickerButton(historical: Club, choices: List<Club>, save: (Club) -> Unit, selected: MutableState<String>) {
    TextButton(
        onClick = { choices.firstOrNull { it.id == clubPickerSelectedId(selected) }?.let(save) },
        enabled = clubPickerSelectedId(selected) != historical.id,
    ) { Text(lang["historyClubOnly"]) }
}

@Composable
private fun CloseButton(close: () -> Unit) {
    TextButton(onClick = close, enabled = true) { Icon(Icons.Default.Close, contentDescription = lang["close"]) }
}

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
    val editingStart = which == "start"
    // A missing arrival point falls back to the end of the provisional arrival.
    val initial = ShotEdits.point(shot, which)
        ?: if (!editingStart) shot.optJSONObject("provisionalArrival")?.let { ShotEdits.point(it, "end") } else null
    // Edits work on a copy, so the array returned for the shot is never the one being changed.
    val point = remember { mutableStateOf(initial?.copyOf()) }
    val touched = remember { mutableStateOf(false) }
    val linked = remember { mutableStateOf(true) }
    val neighbor = if (editingStart) ShotEdits.linkedPrevious(round, shots, shot) else ShotEdits.linkedNext(round, shots, shot)
    // Preview the moved point on this shot and, while linked, on the adjoining end of the neighbouring shot.
    val preview = if (!touchedValue(touched) || pointValue(point) == null) shots else shots.map { item ->
        val sameId = item.optString("id"); val role = when { sameId == shot.optString("id") -> which; linkedValue(linked) && sameId == neighbor?.optString("id") -> if (editingStart) "end" else "start"; else -> null }
        // Re-parsing from text gives a separate object, so the preview never writes into the
        // entries of shots.
        if (role == null) item else JSONObject(item.toString()).apply { put(role, JSONArray(pointValue(point))) }
    }
    // Without the platform default width, the dialog can fill the whole screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Paper) {
            val original = ShotEdits.point(shot, if (editingStart) "start" else "end")
                ?: if (!editingStart) shot.optJSONObject("provisionalArrival")?.let { ShotEdits.point(it, "end") } else null
            Column(Modifier.fillMaxSize()) {
                // A start point can be saved whenever one exists. An impact must differ from the
                // original; with no original it is compared to an empty array, so any point counts
                // as changed.
                TopAppBar(title = { Column { Text(if (editingStart) lang["historyMoveStart"] else lang["historyMoveImpact"]); Text(roundShotRef(shot), style = PlannerTypography.bodySmall) } }, navigationIcon = { TextButton(onClick = close) { Text(lang["cancel"]) } }, actions = { TextButton(onClick = { pointValue(point)?.let { save(it, false) } }, enabled = pointValue(point) != null && (editingStart || pointValue(point)?.contentEquals(original ?: doubleArrayOf()) == false)) { Text(lang["save"]) } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = PlannerPanel))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    BallMapFamily(map, plannerOptions(map), "edit-point-${shot.optString("id")}", preview, pointValue(point))
                    // Reset restores a fresh copy of the original so later edits leave it intact.
                    TextButton(onClick = { setTouchedValue(touched, false); setPointValue(point, original?.copyOf()) }, enabled = touchedValue(touched), modifier = Modifier.align(Alignment.TopStart).padding(8.dp), colors = ButtonDefaults.textButtonColors(containerColor = PlannerPanel.copy(alpha = 0.92f))) { Text(lang["reset"]) }
                    // The link toggle appears only when there is an adjoining shot to carry the
                    // change.
                    if (neighbor != null) TextButton(onClick = { setLinkedValue(linked, !linkedValue(linked)) }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), colors = ButtonDefaults.textButtonColors(containerColor = if (linkedValue(linked)) Colors.Accent.copy(alpha = .22f) else PlannerPanel.copy(alpha = .92f))) { Text(if (linkedValue(linked)) lang["historyChainLinked"] else lang["historyChainIndependent"]) }
                }
                Text(lang["historyEditPointHelp"], Modifier.fillMaxWidth().background(PlannerPanel).padding(12.dp), color = Colors.Text)
            }
        }
    }
}

private fun pointValue(point: MutableState<DoubleArray?>): DoubleArray? = point.value
private fun setPointValue(point: MutableState<DoubleArray?>, ds: DoubleArray?) { point.value = ds }
private fun touchedValue(touched: MutableState<Boolean>): Boolean = touched.value
private fun setTouchedValue(touched: MutableState<Boolean>, z: Boolean) { touched.value = z }
private fun linkedValue(linked: MutableState<Boolean>): Boolean = linked.value
private fun setLinkedValue(linked: MutableState<Boolean>, z: Boolean) { linked.value = z }
