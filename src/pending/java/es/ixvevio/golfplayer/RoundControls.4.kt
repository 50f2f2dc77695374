package es.ixvevio.golfplayer

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
fun SimulationStartDialog(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) {
    // Without a session no dialog is shown.
    val session = map.simulation.session ?: return
    val active = session.activeRound() != null
    // Recomputed only when map or session change; hole and config are remembered without keys, so
    // later edits survive recomposition.
    val initial = remember(map, session) { RoundStartData.initial(session) }
    val hole = remember { mutableIntStateOf(initial.first) }
    val config = remember { mutableStateOf<JSONObject>(initial.second) }
    val settings = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf("") }
    val hn = hole.intValue
    val tees = RoundStartData.choices(map.course, config.value, hn, session.simulated)
    val teeSet = config.value.optString("teeSet")
    val mapped = RoundStartData.mapped(map.course, hn, teeSet)
    val category = config.value.optString("category")
    // Only these categories lock the settings to the profile value; otherwise null is passed.
    val categoryFromProfile = map.profileCategory in listOf("men", "women")
    // Confirming needs the chosen tee set among this hole's choices and a known category;
    // simulated sessions also need a mapped tee.
    val valid = tees.any { it.optString("id") == teeSet } && category in listOf("men", "women", "unspecified") && (!session.simulated || mapped != null)
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            confirmContent(map, session, mapped, teeSet, active, close, notice, valid, hole, config)
        },
        dismissButton = { dismissContent(close) },
        title = { titleContent(active, session) },
        text = {
            textContent(tees, session, active, hole, menu, config, map, teeSet, categoryFromProfile, category, settings)
        }
    )
    if (settings.value) {
        val object_ = config.value
        val profileCategory = map.profileCategory
        ScorecardSettings(object_, { draft ->
            draftChanged(map, session, hole, config, settings, draft)
        }, { closeSettings(settings) }, false, tees, if (categoryFromProfile) profileCategory else null)
    }
}

private fun readHole(hole: MutableIntState): Int = hole.intValue

private fun writeHole(hole: MutableIntState, value: Int) {
    hole.intValue = value
}

private fun readConfig(config: MutableState<JSONObject>): JSONObject = config.value

private fun writeConfig(config: MutableState<JSONObject>, value: JSONObject) {
    config.value = value
}

private fun readSettings(settings: MutableState<Boolean>): Boolean = settings.value

private fun writeSettings(settings: MutableState<Boolean>, value: Boolean) {
    settings.value = value
}

private fun readMenu(menu: MutableState<String>): String = menu.value

private fun writeMenu(menu: MutableState<String>, value: String) {
    menu.value = value
}

// Switches to another hole, keeping the tee set when the hole offers it; a changed tee drops the manual rating.
private fun chooseHole(map: PlannerMapView, session: SimulationSession, teeSet: String, hole: MutableIntState, config: MutableState<JSONObject>, menu: MutableState<String>, value: Int) {
    writeHole(hole, value)
    // Choices are built for the new hole, not the one still shown.
    val tees = RoundStartData.choices(map.course, readConfig(config), value, session.simulated)
    val next = RoundStartData.preferred(tees, teeSet, session.profileTee)
    // A fresh copy, so the earlier config object is never mutated and the state receives a new
    // instance, which makes it recompose.
    val object_ = JSONObject(readConfig(config).toString()).put("teeSet", next)
    if (next != teeSet) {
        object_.remove("manualRating")
    }
    writeConfig(config, object_)
    writeMenu(menu, "")
}
