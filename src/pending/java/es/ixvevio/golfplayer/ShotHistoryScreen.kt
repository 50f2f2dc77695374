package es.ixvevio.golfplayer

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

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
    val simulation = map.simulation
    val session = simulation.session ?: return
    // an explicit round wins; otherwise the active round is shown
    val targetRoundId = roundId ?: session.activeRound()?.optString("id")
    // Bumped after every successful edit; it is a key of the lookups below, so the round and shots
    // reload without waiting for a new version.
    val revision = remember { mutableIntStateOf(0) }
    val round = remember(targetRoundId, version, revision.intValue) { targetRoundId?.let(session::round) }
    val shots = remember(targetRoundId, version, revision.intValue) { targetRoundId?.let(session::shots).orEmpty() }
    // start on the current hole unless the round has no shots there
    val selectedHole = remember(targetRoundId) {
        // Keyed only on the round, so edits never move the card to another hole; a round with no
        // shots falls back to the map's hole.
        mutableIntStateOf(
            if (shots.none { it.optInt("hole") == map.hole } && shots.firstOrNull() != null)
                shots.first().optInt("hole") else map.hole
        )
    }
    val mapMode = remember { mutableStateOf(false) }
    val selectedClub = remember(targetRoundId) { mutableStateOf<Club?>(null) }
    val editingId = remember { mutableStateOf<String?>(null) }
    val adjustingClub = remember { mutableStateOf(false) }
    val adjustingPoint = remember { mutableStateOf<String?>(null) }
    val adjustingPenalty = remember { mutableStateOf(false) }
    val penaltyEventId = remember { mutableStateOf<String?>(null) }
    val selectedTag = remember { mutableStateOf("") }
    val cardHoleShots = shots.filter { it.optInt("hole") == selectedHole.intValue }
    val activeSelected = targetRoundId != null && targetRoundId == session.activeRound()?.optString("id")
    // legacy rounds stay read-only
    val editable = round != null && round.optString("status") != "legacy"
    // A pending shot is only shown for the active round on the hole the map is currently on.
    val pendingShot = if (activeSelected && selectedHole.intValue == map.hole)
        session.pending(selectedHole.intValue) else null

    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ShotHistoryContent(round, cardHoleShots, map, selectedHole, selectedClub, shots, simulation, pendingShot, session, editable, profile, activeSelected, notice, undo, close, editingId, selectedTag, mapMode, revision)
    }

    // Looked up in all shots of the round, not just the card's hole; if the shot disappears after
    // a reload, the edit dialog closes.
    val current = shots.firstOrNull { it.optString("id") == editingId.value }
    if (current != null && round != null && targetRoundId != null) {
        val shot = current
        val shotId = shot.optString("id")
        val penaltyNumber = PenaltyData.number(round, shots, shot)
        val shotPenalties = PenaltyData.all(round).filter { it.optString("shotId") == shotId }
        // the shot dialog hides while one of its editors is open
        if (!adjustingClub.value && adjustingPoint.value == null && !adjustingPenalty.value) {
            AlertDialog(
                onDismissRequest = { editingId.value = null },
                confirmButton = {
                    ShotEditConfirm(editingId)
                },
                dismissButton = null,
                title = {
                    ShotEditTitle(penaltyNumber)
                },
                text = {
                    ShotEditDetails(shot, simulation, round, shotId, selectedClub, shotPenalties, adjustingClub, adjustingPoint, penaltyEventId, adjustingPenalty, mapMode, editingId)
                }
            )
        }
        if (adjustingClub.value) {
            HistoryClubPicker(profile, shot, pick@{
                // A null payload returns before clearing the flag, so the picker stays open.
                val json = session.shotPayload(shotId, it, simulation.previousPoint, simulation.live, simulation.width, simulation.height) ?: return@pick
                // The engine is synced before the map refreshes from it.
                if (session.updateShot(targetRoundId, shotId, JSONObject(json))) { simulation.syncEngine(); notice("Palo corregido"); map.refreshFromEngine(); revision.intValue++ }
                adjustingClub.value = false
            }) { adjustingClub.value = false }
        }
        adjustingPoint.value?.let { target ->
            HistoryPointEditor(map, round, shots, shot, target, { point, line ->
                val lie = simulation.classifyPoint(point)
                // The line flag picks whether the moved point is stored as played or as a portal.
                if (session.movePoint(targetRoundId, shotId, target, point, if (line) PlannerSession.ActionPlayed else PlannerSession.ActionPortal, lie, simulation.width, simulation.height)) {
                    simulation.syncEngine(); notice("Punto corregido"); map.refreshFromEngine(); revision.intValue++
                }
                // The editor closes whether or not the move succeeded.
                adjustingPoint.value = null
            }) { adjustingPoint.value = null }
        }

        if (adjustingPenalty.value) {
            // Closing the penalty screen always reloads, even if nothing changed.
            PenaltyScreen(map, targetRoundId, { adjustingPenalty.value = false; revision.intValue++ }, notice, shotId, penaltyEventId.value, true)
        }
    }
}
