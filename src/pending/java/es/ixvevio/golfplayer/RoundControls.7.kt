package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.dropdownMenuItems(config: MutableState<JSONObject>, menu: MutableState<String>) {
    listOf("men", "women", "unspecified").forEach { key ->
        DropdownMenuItem(text = { categoryLabel(key) }, onClick = remember(key) { { selectCategory(key, config, menu) } })
    }
}
@Composable private fun categoryLabel(id: String) { Text(ScorecardData.categoryName(id)) }
// A new category invalidates any manually entered rating.
internal fun selectCategory(id: String, config: MutableState<JSONObject>, menu: MutableState<String>) {
    // Copies through toString so the state gets a new instance rather than a mutation of the old
    // one. JSONObject has no value equality, so mutating in place would not register as a change.
    config.value = JSONObject(config.value.toString()).put("category", id).apply { remove("manualRating") }
    menu.value = ""
}
internal fun clearMenu(menu: MutableState<String>) { menu.value = "" }
@Composable private fun startDialogBody(
    map: PlannerMapView,
    session: SimulationSession,
    mapped: CourseModel.Feature?,
    teeSet: String,
    active: Boolean,
    close: () -> Unit,
    notice: (String) -> Unit,
    valid: Boolean,
    hole: MutableIntState,
    config: MutableState<JSONObject>
) {
    // hole and config are not keys, so the lambda survives changes to them. That works because it
    // holds the state objects and reads .value when clicked, so it always sees the current hole
    // and config.
    val onStart = remember(map, session, mapped, teeSet, active, close, notice) {
        { startGame(map, session, mapped, teeSet, active, close, notice, hole, config) }
    }
    Button(onClick = onStart, enabled = valid) { startButtonLabel(active) }
}
private fun startGame(map: PlannerMapView, session: SimulationSession, mapped: CourseModel.Feature?, teeSet: String, active: Boolean, close: () -> Unit, notice: (String) -> Unit, hole: MutableIntState, config: MutableState<JSONObject>) {
    try {
        // Walking stops before prepareGame, and applyPreparation runs only after it, on the same
        // hole. close() is reached only when all three succeed. Otherwise the dialog stays open
        // and the error message, or a fixed fallback, is shown.
        map.simulation.stopWalking()
        // A null feature passes an empty id.
        session.prepareGame(hole.value, mapped?.id.orEmpty(), teeSet, config.value, active, System.currentTimeMillis())
        map.simulation.applyPreparation(hole.value)
        close()
    } catch (error: Exception) {
        notice(error.message ?: "No se pudo preparar la partida")
    }
}
@Composable private fun RowScope.startButtonLabel(active: Boolean) { Text(if (active) "Guardar y empezar" else "Empezar a jugar") }
@Composable private fun closeButton(close: () -> Unit) { TextButton(onClick = close) { Icon(Icons.Default.Close, contentDescription = "Cerrar") } }
// Keeps the current hole when the draft's scope contains it, otherwise starts at the scope's first hole.
internal fun applyDraft(map: PlannerMapView, session: SimulationSession, hole: MutableIntState, config: MutableState<JSONObject>, settings: MutableState<Boolean>, draft: JSONObject) {
    // first() throws if the draft's scope yields no holes.
    val nextHole = hole.value.takeIf { it in ScorecardData.scopeHoles(draft.optString("scope")) } ?: ScorecardData.scopeHoles(draft.optString("scope")).first()
    val choices = RoundStartData.choices(map.course, draft, nextHole, session.simulated)
    val nextTee = RoundStartData.preferred(choices, draft.optString("teeSet"), session.profileTee)
    // Builds a new JSONObject, as selectCategory does. manualRating is dropped only when the
    // preferred tee differs from the draft's own teeSet.
    config.value = JSONObject(draft.toString()).put("teeSet", nextTee).apply {
        if (nextTee != draft.optString("teeSet")) remove("manualRating")
    }
    // Set after config, so both describe the same tee and hole before the settings sheet closes.
    hole.intValue = nextHole
    settings.value = false
}
internal fun closeSettings(settings: MutableState<Boolean>) { settings.value = false }
internal fun openSettings(settings: MutableState<Boolean>) { settings.value = true }
@Composable private fun StartChoice(label: String, value: String, ball: Color? = null, open: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = open), shape = RoundedCornerShape(13.dp), color = Color.White, border = BorderStroke(1.dp, border)) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Caps the text at 62% of the width so the trailing swatch or chevron keeps its room.
            Column(Modifier.fillMaxWidth(0.62f), Arrangement.spacedBy(2.dp)) { Text(label, fontSize = 11.sp, color = soft); Text(value, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // A ball colour shows a swatch in place of the chevron.
            ball?.let { Box(Modifier.size(18.dp).background(it, CircleShape).border(1.dp, Color.Black.copy(.18f), CircleShape)) } ?: Icon(Icons.Default.ChevronRight, null, tint = soft)
        }
    }
}
