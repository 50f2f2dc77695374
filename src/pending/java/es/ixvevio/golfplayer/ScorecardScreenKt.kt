package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

// Bumps the revision so the scorecard recomposes, then tells the map that its data changed.
internal fun scorecardSaved(map: PlannerMapView, revisionState: MutableIntState) {
    // Delegating to revisionState means the increment below writes to the shared state object, not
    // a local copy.
    var revision by revisionState
    revision = revision + 1
    map.changed.run()
}

/**
 * Fills the whole screen with the paper color behind the scorecard body.
 */
@Composable
internal fun scorecardSurface(
    config: JSONObject,
    round: JSONObject,
    shots: List<ShotRecord>,
    close: () -> Unit,
    map: PlannerMapView,
    session: SimulationSession,
    updateHandicap: (Int) -> Unit,
    roundId: String,
    statistics: (String) -> Unit,
    history: () -> Unit,
    penalties: (String) -> Unit,
    notice: (String) -> Unit,
    revision: MutableIntState,
    settings: MutableState<Boolean>,
    handicapEditor: MutableState<Boolean>,
    reviewing: MutableState<CardHole?>,
) = Surface(Modifier.fillMaxSize(), color = paper) {
    // Passes the same state objects on, so changes made in the body reach the caller.
    scorecardBody(config, round, shots, close, map, session, updateHandicap, roundId, statistics, history, penalties, notice, revision, settings, handicapEditor, reviewing)
}
