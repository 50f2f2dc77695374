/*
 * Builds the Compose dialog that sets up a round or a simulation before it starts: the first hole,
 * the tee set, the category, and player data edited in a nested ScorecardSettings dialog. All of
 * its state lives in four holders remembered in SimulationStartDialog: the hole, the config JSON,
 * the settings flag and the open-menu key. Helpers change that state by storing a fresh copy of
 * the config, and they drop manualRating whenever the tee set or the category changes. The tee
 * choices, the mapped tee feature and the validity check are recomputed from the hole and the
 * config on every recomposition. Confirming calls startGame, which prepares the session and closes
 * the dialog only when that succeeds.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun SimulationStartDialog(map: PlannerMapView, close: () -> Unit, notice: (String) -> Unit) {
    // Without a simulation session, nothing is composed and the caller gets no dialog.
    val session = map.simulation.session ?: return
    val active = session.activeRound() != null
    // RoundStartData.initial supplies the starting pair: the first element is the hole and the
    // second is the config. It is recomputed only when the map or the session instance changes.
    val initial = remember(map, session) { RoundStartData.initial(session) }
    val hole = remember { mutableIntStateOf(initial.first) }
    val config = remember { mutableStateOf<JSONObject>(initial.second) }
    val settings = remember { mutableStateOf(false) }
    // Holds the key of the one open dropdown. An empty string means none is open.
    val menu = remember { mutableStateOf("") }
    val hn = hole.intValue
    val tees = RoundStartData.choices(map.course, config.value, hn, session.simulated)
    val teeSet = config.value.optString("teeSet")
    // The tee feature mapped on the current hole for the chosen tee set. Null when there is none,
    // which blocks a simulated start through valid.
    val mapped = RoundStartData.mapped(map.course, hn, teeSet)
    val category = config.value.optString("category")
    // Only "men" and "women" count as a profile category. Any other profile value leaves the
    // category selectable in the dialog.
    val categoryFromProfile = map.profileCategory in listOf("men", "women")
    // For example, a simulated session on a hole whose chosen tee set exists in tees but has no
    // mapped feature is invalid, so the start button stays disabled. A non-simulated session with
    // the same data is valid.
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
        },
        containerColor = paper
    )
    // The settings dialog is composed alongside the alert while the flag is on. Applying a draft
    // goes through draftChanged, which also turns the flag off.
    if (settings.value) {
        // The profile category is passed only when it is men or women; otherwise the settings get
        // null.
        ScorecardSettings(config.value, { draft ->
            draftChanged(map, session, hole, config, settings, draft)
        }, { closeSettings(settings) }, false, tees, if (categoryFromProfile) map.profileCategory else null)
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
    // The hole is written before the config is rebuilt. The tee choices below use the new value
    // passed in, not the state holder.
    writeHole(hole, value)
    val tees = RoundStartData.choices(map.course, readConfig(config), value, session.simulated)
    // Picks a tee set for the new hole from its choices, given the current one and the profile's
    // tee.
    val next = RoundStartData.preferred(tees, teeSet, session.profileTee)
    val updated = JSONObject(readConfig(config).toString()).put("teeSet", next)
    // The manual rating is removed only when the picked tee set differs from the previous one, so
    // moving between holes that share a tee keeps it.
    if (next != teeSet) {
        updated.remove("manualRating")
    }
    writeConfig(config, updated)
    // Closes the hole dropdown after a pick.
    writeMenu(menu, "")
}

/** The title names what confirming starts, a new round over the current one or the first. */
@Composable
private fun titleContent(active: Boolean, session: SimulationSession) {
    val simulated = session.simulated
    Text(if (active) { if (simulated) "Nueva simulación" else "Nueva partida" } else { if (simulated) "Empezar simulación" else "Empezar partida" })
}

/**
 * The start dialog's fields: the first hole, the tee set, the category, and the handicap and holes
 * to play, which the player settings change.
 */
@Composable
private fun textContent(
    tees: List<JSONObject>,
    session: SimulationSession,
    active: Boolean,
    selectedHole: MutableIntState,
    menu: MutableState<String>,
    playerConfig: MutableState<JSONObject>,
    map: PlannerMapView,
    currentTee: String,
    categoryFromProfile: Boolean,
    categoryKey: String,
    showPlayerSettings: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // menu holds at most one key ("hole", "tee" or "category"), so opening one
        // dropdown closes any other. An empty key means none is open.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // The weights split the row so the hole picker is narrower than the tee picker.
            Box(Modifier.weight(0.8f)) {
                StartChoice(
                    label = "Hoyo de inicio",
                    value = selectedHole.intValue.toString(),
                    onClick = { menu.value = "hole" }
                )
                DropdownMenu(expanded = menu.value == "hole", onDismissRequest = { clearMenu(menu) }, modifier = Modifier.heightIn(max = 280.dp)) {
                    // Only holes in the config's scope are listed. The label shows par 4 when
                    // ScorecardData.par has none for that hole and tee.
                    for (number in ScorecardData.scopeHoles(playerConfig.value.optString("scope"))) {
                        val data = playerConfig.value
                        val par = ScorecardData.par(data, number, currentTee) ?: 4
                        // Null when the course map has no tees for this hole.
                        val mapHole = session.course.tees(number).takeIf { it.isNotEmpty() }
                        // A hole can be picked when no tee set is chosen, when the hole has no
                        // mapped tees, or when the current tee set is mapped on it. Only a hole
                        // with mapped tees lacking this set is disabled.
                        DropdownMenuItem(
                            text = { Text("Hoyo $number - Par $par") },
                            onClick = {
                                chooseHole(map, session, currentTee, selectedHole, playerConfig, menu, number)
                            },
                            enabled = currentTee.isBlank() || mapHole == null || RoundStartData.mapped(session.course, number, currentTee) != null
                        )
                    }
                }
            }
            Box(Modifier.weight(1.2f)) {
                StartChoice(
                    label = "Barras",
                    value = if (currentTee.isBlank()) "Sin salidas" else ScorecardData.teeName(playerConfig.value, currentTee),
                    leading = currentTee.takeIf(String::isNotBlank)?.let { ScorecardData.teeColor(playerConfig.value, it) },
                    onClick = { menu.value = "tee" }
                )
                DropdownMenu(expanded = menu.value == "tee", onDismissRequest = { clearMenu(menu) }, modifier = Modifier.heightIn(max = 280.dp)) {
                    // Every tee listed here comes from the choices computed for the current hole,
                    // so any pick passes the tee part of the validity check.
                    tees.forEach { tee ->
                        val name = tee.optString("name").ifBlank { "Salida" }
                        // Copying through toString gives playerConfig a new JSONObject
                        // instance. JSONObject does not override equals, so a state
                        // holder's default equality check would treat the same mutated
                        // instance as unchanged and skip recomposition. A blank tee name
                        // is shown as the fallback "Salida".
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = { playerConfig.value = JSONObject(playerConfig.value.toString()).put("teeSet", tee.optString("id")).apply { remove("manualRating") }; clearMenu(menu) },
                            leadingIcon = { Text("●", color = ScorecardData.teeColor(playerConfig.value, tee.optString("id")), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                        )
                    }
                }
            }
        }
        // With no tees, the tee picker reads "Sin salidas". The hint differs because a simulation
        // needs mapped tees, while a real round needs registered ones.
        if (tees.isEmpty()) {
            Text(if (session.simulated) "Este hoyo no tiene salidas mapeadas. Elige otro hoyo." else "Este campo aún no tiene barras registradas.", color = muted, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Categoría", color = muted, fontSize = 13.sp)
            // A category taken from the profile is read-only. Only otherwise can it be
            // picked, through selectCategory.
            if (categoryFromProfile) {
                Text(ScorecardData.categoryName(categoryKey), color = forest, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            } else {
                Box {
                    TextButton(onClick = { menu.value = "category" }, contentPadding = PaddingValues(0.dp)) { Text(ScorecardData.categoryName(categoryKey), fontWeight = FontWeight.Bold) }
                    DropdownMenu(expanded = menu.value == "category", onDismissRequest = { clearMenu(menu) }) {
                        dropdownMenuItems(playerConfig, menu)
                    }
                }
            }
        }
        HorizontalDivider(color = border)
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // ScorecardData.number reads the handicap index from the config's raw value before it
            // is formatted for display.
            Text("Hándicap ${ScorecardData.handicapLabel(ScorecardData.number(playerConfig.value.opt("handicapIndex")))}", color = forest, fontSize = 13.sp)
            // Only the scopes "front" and "back" narrow the label. Any other value, including an
            // empty one, reads as 18 holes.
            Text(when (playerConfig.value.optString("scope")) { "front" -> "Hoyos 1–9"; "back" -> "Hoyos 10–18"; else -> "18 hoyos" }, color = forest, fontSize = 13.sp)
        }
        // Opens the nested ScorecardSettings dialog composed at the end of SimulationStartDialog.
        TextButton(onClick = { showPlayerSettings.value = true }, modifier = Modifier.heightIn(min = 36.dp), contentPadding = PaddingValues(0.dp)) {
            Text(
                "Cambiar datos del jugador",
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline
            )
        }
        // The note changes with active, because starting over an active round saves that round
        // first.
        Text(if (active) "Guardaremos la partida actual. La nueva configuración se fija al dar el primer golpe." else "La configuración queda fijada con el primer golpe.", color = muted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/**
 * A small label over an outlined button that shows the current value, an optional coloured dot,
 * and a dropdown arrow. The value may wrap to two lines.
 */
@Composable
private fun StartChoice(label: String, value: String, leading: Color? = null, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = muted, fontSize = 13.sp)
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            shape = RoundedCornerShape(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                leading?.let { Text("●", color = it, fontWeight = FontWeight.Bold) }
                Text(value, fontWeight = FontWeight.Bold, maxLines = 2, softWrap = true, overflow = TextOverflow.Visible)
                Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
    }
}

@Composable
internal fun ColumnScope.dropdownMenuItems(config: MutableState<JSONObject>, menu: MutableState<String>) {
    // Offers the three keys accepted by the validity check in SimulationStartDialog.
    listOf("men", "women", "unspecified").forEach { key ->
        DropdownMenuItem(text = { categoryLabel(key) }, onClick = remember(key) { { selectCategory(key, config, menu) } })
    }
}
@Composable private fun categoryLabel(id: String) { Text(ScorecardData.categoryName(id)) }
// A new category invalidates any manually entered rating.
internal fun selectCategory(id: String, config: MutableState<JSONObject>, menu: MutableState<String>) {
    // Stores a fresh copy of the config with the new category and without manualRating, then
    // closes the dropdown.
    config.value = JSONObject(config.value.toString()).put("category", id).apply { remove("manualRating") }
    menu.value = ""
}
internal fun clearMenu(menu: MutableState<String>) { menu.value = "" }
@Composable private fun confirmContent(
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
    // hole and config are passed as state holders, not values, so the remembered lambda still
    // reads their latest values when clicked. They need not be keys. valid is not captured here,
    // because it only drives enabled.
    val onStart = remember(map, session, mapped, teeSet, active, close, notice) {
        { startGame(map, session, mapped, teeSet, active, close, notice, hole, config) }
    }
    Button(onClick = onStart, enabled = valid) { startButtonLabel(active) }
}
/**
 * The steps run in order: walking stops, the session is prepared, then the preparation is applied
 * to the simulation for the chosen hole.
 */
private fun startGame(map: PlannerMapView, session: SimulationSession, mapped: CourseModel.Feature?, teeSet: String, active: Boolean, close: () -> Unit, notice: (String) -> Unit, hole: MutableIntState, config: MutableState<JSONObject>) {
    try {
        map.simulation.stopWalking()
        // An empty id is passed when no tee feature is mapped for the hole and tee set. The
        // current time is taken at the click.
        session.prepareGame(hole.value, mapped?.id.orEmpty(), teeSet, config.value, active, System.currentTimeMillis())
        map.simulation.applyPreparation(hole.value)
        // The dialog closes only after every step succeeds. On an exception, it stays open and
        // notice shows the error's message, or a fallback text when the message is null.
        close()
    } catch (error: Exception) {
        notice(error.message ?: "No se pudo preparar la partida")
    }
}
@Composable private fun RowScope.startButtonLabel(active: Boolean) { Text(if (active) "Guardar y empezar" else "Empezar a jugar") }
@Composable private fun dismissContent(close: () -> Unit) { TextButton(onClick = close) { Icon(Icons.Default.Close, contentDescription = "Cerrar") } }
// Keeps the current hole when the draft's scope contains it, otherwise starts at the scope's first hole.
internal fun draftChanged(map: PlannerMapView, session: SimulationSession, hole: MutableIntState, config: MutableState<JSONObject>, settings: MutableState<Boolean>, draft: JSONObject) {
    // For example, if the current hole is 12 and the draft's scope does not list 12, the hole
    // becomes the first one in that scope's list. first() throws if that list is empty.
    val nextHole = hole.value.takeIf { it in ScorecardData.scopeHoles(draft.optString("scope")) } ?: ScorecardData.scopeHoles(draft.optString("scope")).first()
    val choices = RoundStartData.choices(map.course, draft, nextHole, session.simulated)
    // The tee set is chosen again for the draft at the resolved hole, because the draft may have
    // changed the scope or the tee.
    val nextTee = RoundStartData.preferred(choices, draft.optString("teeSet"), session.profileTee)
    // Compared with the draft's own tee set, so a manual rating entered in the draft survives
    // unless the tee had to change.
    config.value = JSONObject(draft.toString()).put("teeSet", nextTee).apply {
        if (nextTee != draft.optString("teeSet")) remove("manualRating")
    }
    // The hole is updated after the config, then the settings dialog is closed.
    hole.intValue = nextHole
    settings.value = false
}
/**
 * Closing without a draft leaves the hole and the config as they were.
 */
internal fun closeSettings(settings: MutableState<Boolean>) { settings.value = false }
internal fun openSettings(settings: MutableState<Boolean>) { settings.value = true }
