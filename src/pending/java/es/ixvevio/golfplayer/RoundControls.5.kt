package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Start dialog for a new or replacement round. The confirm button is enabled only while the
 * selected hole is within 1..18.
 */
@Composable
internal fun SimulationStartDialog(
    session: SimulationSession,
    selectedHole: MutableIntState,
    menu: MutableState<String?>,
    playerConfig: MutableState<JSONObject>,
    activeLieModel: LieModel,
    tees: List<JSONObject>,
    currentTee: String,
    categoryFromProfile: Boolean,
    categoryKey: String,
    start: () -> Unit,
    startDialogError: String,
    showPlayerSettingsDialog: Boolean,
    showPlayerSettings: MutableState<Boolean>,
    configDraft: MutableState<JSONObject>,
    applyConfig: () -> Unit,
    onDismiss: () -> Unit
) {
    val active = session.active
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (active) "Partida en curso" else "Configura la simulación") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // menu holds at most one key ("hole", "tee" or "category"), so opening one
                // dropdown closes any other. null means none is open.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    // The weights 0.8 and 1.2 split the row 40/60, giving tee names more room than
                    // the hole number.
                    Box(Modifier.weight(0.8f)) {
                        StartChoice(
                            label = "Hoyo de inicio",
                            value = selectedHole.intValue.toString(),
                            onClick = { menu.value = "hole" }
                        )
                        // Height is capped so the 18 holes scroll inside the menu instead of
                        // covering the dialog.
                        DropdownMenu(expanded = menu.value == "hole", onDismissRequest = { menu.value = null }, modifier = Modifier.heightIn(max = 280.dp)) {
                            for (number in 1..18) {
                                val data = playerConfig.value
                                // Holes beyond the configured par list show par 4.
                                val par = data.holePars().getOrElse(number - 1) { 4 }
                                val mapHole = session.map?.holes?.find { it.number == number }
                                // A hole is disabled only when a tee is chosen and the mapped hole
                                // lacks that tee. Holes with no map entry, or any hole while no
                                // tee is set, stay selectable.
                                DropdownMenuItem(
                                    text = { Text("Hoyo $number - Par $par") },
                                    onClick = {
                                        selectedHole.intValue = number
                                        session.selectHole(number, start = false)
                                        menu.value = null
                                    },
                                    enabled = currentTee.isBlank() || mapHole == null || mapHole.teeChoice(currentTee) != null
                                )
                            }
                        }
                    }
                    Box(Modifier.weight(1.2f)) {
                        // The colour dot is shown only when a tee is set. A blank tee shows "Sin
                        // salidas" with no dot.
                        StartChoice(
                            label = "Barras",
                            value = if (currentTee.isBlank()) "Sin salidas" else ScorecardData.teeName(playerConfig.value, currentTee),
                            leading = currentTee.takeIf(String::isNotBlank)?.let { ScorecardData.teeColor(playerConfig.value, it) },
                            onClick = { menu.value = "tee" }
                        )
                        DropdownMenu(expanded = menu.value == "tee", onDismissRequest = { menu.value = null }, modifier = Modifier.heightIn(max = 280.dp)) {
                            tees.forEach { tee ->
                                val name = tee.optString("name").ifBlank { "Salida" }
                                // Copying through toString gives playerConfig a new JSONObject
                                // instance. JSONObject does not override equals, so a state
                                // holder's default equality check would treat the same mutated
                                // instance as unchanged and skip recomposition. A blank tee name
                                // is stored as the fallback "Salida".
                                DropdownMenuItem(
                                    text = { Text(name) },
                                    onClick = { playerConfig.value = JSONObject(playerConfig.value.toString()).put("tee", name); menu.value = null },
                                    leadingIcon = { Text("●", color = ScorecardData.teeColor(playerConfig.value, name), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                                )
                            }
                        }
                    }
                }
                // With no tees the hint depends on mode: a simulated session blames the current
                // hole, otherwise the course.
                if (tees.isEmpty()) {
                    Text(if (session.simulated) "Este hoyo no tiene salidas mapeadas. Elige otro hoyo." else "Este campo aún no tiene barras registradas.", color = muted, fontSize = 12.sp)
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Categoría", color = muted, fontSize = 13.sp)
                    // A category taken from the profile is read-only. Only otherwise can it be
                    // picked from SRA_CATEGORIES.
                    if (categoryFromProfile) {
                        Text(ScorecardData.categoryName(categoryKey), color = forest, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    } else {
                        Box {
                            TextButton(onClick = { menu.value = "category" }, contentPadding = PaddingValues(0.dp)) { Text(ScorecardData.categoryName(categoryKey), fontWeight = FontWeight.Bold) }
                            DropdownMenu(expanded = menu.value == "category", onDismissRequest = { menu.value = null }) {
                                ScorecardData.SRA_CATEGORIES.forEach { item ->
                                    DropdownMenuItem(text = { Text(item.getString("name")) }, onClick = { playerConfig.value = playerConfig.value.apply { put("categoryId", item.getInt("id")); put("categoryName", item.getString("name")) }.withTeesForCategory(item.getInt("id")); menu.value = null })
                                }
                            }
                        }
                    }
                }
                HorizontalDivider(color = border)
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Hándicap ${ScorecardData.handicapLabel(ScorecardData.number(playerConfig.value.opt("handicapIndex")))}", color = forest, fontSize = 13.sp)
                    // Any scope other than "front" or "back", including a missing one, is shown as
                    // the full 18 holes.
                    Text(when (playerConfig.value.optString("scope")) { "front" -> "Hoyos 1–9"; "back" -> "Hoyos 10–18"; else -> "18 hoyos" }, color = forest, fontSize = 13.sp)
                }
                TextButton(onClick = { showPlayerSettings.value = true }, modifier = Modifier.heightIn(min = 36.dp), contentPadding = PaddingValues(0.dp)) {
                    Text(
                        "Cambiar datos del jugador",
                        fontSize = 13.sp,
                        textDecoration = TextDecoration.Underline
                    )
                }
                // Nothing here commits the configuration. The text tells the player it is fixed at
                // the first stroke.
                Text(if (active) "Guardaremos la partida actual. La nueva configuración se fija al dar el primer golpe." else "La configuración queda fijada con el primer golpe.", color = muted, fontSize = 12.sp, lineHeight = 16.sp)
            }
        },
        confirmButton = { Button(onClick = start, enabled = selectedHole.intValue in 1..18, colors = ButtonDefaults.buttonColors(containerColor = green)) { Text("Empezar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        containerColor = paper
    )
}

/**
 * Labelled outlined button that opens a dropdown. It shows the current value with an optional
 * colour dot.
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
                // Two lines with visible overflow let long tee names wrap instead of being cut
                // off.
                Text(value, fontWeight = FontWeight.Bold, maxLines = 2, softWrap = true, overflow = TextOverflow.Visible)
                Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
    }
}
