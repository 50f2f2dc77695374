package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Dialog to configure and start a round or a simulation: hole, tee, category and result scope.
@Composable
private fun SimulationStartDialog(
    protectedCourse: Boolean,
    accountAvailable: Boolean,
    session: SimulationSession,
    map: PlannerMapView,
    onDismiss: () -> Unit,
    onStart: (JSONObject, Boolean, Int) -> Unit
) {
    val tees = remember(map) { map.tees }
    // The teeSet comes from hole 1's geometry, falls back to the first tee's id, and is an empty
    // string when there are no tees. It is recomputed only when map changes.
    val teeSet = remember(map) { map.holeGeometry(1).optString("teeSet", tees.firstOrNull()?.optString("id") ?: "") }
    val adminOptions = remember(protectedCourse) { listOf("back9" to "Hoyos 10-18", "front9" to "Hoyos 1-9", "all18" to "Resumen 18 hoyos", "all" to "Todos los hoyos") }
    val userOptions = remember(protectedCourse) { listOf("hole" to "Por hoyo") }
    val categoryOptions = listOf("player" to "Juego habitual", "handicap" to "Handicap", "scratch" to "Scratch", "pro" to "Profesional", "female_handicap" to "Mujer - Handicap", "female_scratch" to "Mujer - Scratch", "female_pro" to "Mujer - Pro", "junior" to "Juvenil (hasta 14)", "cadet" to "Infantil (hasta 16)", "youth" to "Alev\u00edn (hasta 18)")
    // An empty string means no menu is open. Each dropdown opens only while this matches its own
    // key.
    var menu by remember { mutableStateOf("") }
    // The config is keyed on onDismiss, so a different onDismiss instance resets it to these
    // defaults and drops any pending choices.
    val config = remember(onDismiss) {
        mutableStateOf(JSONObject().apply {
            put("category", "player"); put("scope", "all");
            // JSONObject.NULL makes optJSONObject("manualRating") return null, so the dialog opens
            // in the "Sin configurar" state.
            put("stunt", false); put("manualRating", JSONObject.NULL)
        })
    }
    // The hole survives recreation through rememberSaveable, while config and menu use plain
    // remember.
    val hole = rememberSaveable { mutableIntStateOf(1) }
    val active = session.active; val simulated = session.simulated
    // This is true only when manualRating holds a JSONObject. Choosing a tee or tapping "Quitar
    // configuración concreta" removes the key and sets it back to false.
    val setup = config.value.optJSONObject("manualRating") != null

    // Picking a hole also moves the map to it and closes the menu.
    fun chooseHole(number: Int) {
        hole.intValue = number
        map.showHole(number)
        menu = ""
    }

    // Back and outside taps only close open menus, never the dialog. The dialog closes only
    // through the "Gestión" and "Configurado" buttons, which call onDismiss.
    AlertDialog(
        onDismissRequest = { menu = "" },
        title = { Text(if (active) { if (simulated) "Nueva simulación" else "Nueva partida" } else { if (simulated) "Empezar simulación" else "Empezar partida" }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Configura la partida antes de empezar.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Marcas", fontWeight = FontWeight.Bold)
                Text("Una marca distinta para cada hoyo. La marca cambia en el mapa al entrar en cada siguiente hoyo.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column( modifier = Modifier.weight(1f) ) {
                        Box {
                            OutlinedButton( onClick = { menu = "hole" }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp), ) {
                                Text("Hoyo ${hole.intValue} ▾", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, )
                                }
                            DropdownMenu( expanded = menu == "hole", onDismissRequest = { menu = "" }, ) {
                                // The hole list follows the currently selected scope, so changing
                                // scope changes which holes can be picked.
                                ScorecardData.scopeHoles(config.value.optString("scope")).forEach { number -> DropdownMenuItem( text = { Text("Hoyo $number") }, onClick = {
                                    chooseHole(number)
                                    }, ) }
                                }
                            }
                        }
                    Column(modifier = Modifier.weight(1f)) {
                        Box {
                            OutlinedButton(onClick = { menu = "tee" }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 6.dp)) {
                                TeeBall(holeTeeColorOf(session.currentPlay, hole.intValue, ScorecardData.teeColor(config.value, teeSet)), Modifier.size(15.dp))
                                Spacer(Modifier.width(5.dp))
                                // For holes 10 and up, the label uses that hole's own teeSet and
                                // falls back to the dialog-wide one. Holes 1-9 always use the
                                // teeSet read from hole 1.
                                Text(tees.firstOrNull { it.optString("id") == (if (hole.intValue >= 10) map.holeGeometry(hole.intValue).optString("teeSet", teeSet) else teeSet) }?.optString("name") ?: "Marca", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            DropdownMenu(expanded = menu == "tee", onDismissRequest = { menu = "" }) {
                                tees.forEach { tee ->
                                    val id = tee.optString("id")
                                    DropdownMenuItem(text = {
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            TeeBall(ScorecardData.teeColor(config.value, id), Modifier.size(18.dp))
                                            Text(tee.optString("name"))
                                        }
                                    }, onClick = {
                                        config.value = JSONObject(config.value.toString()).put("teeSet", id).apply { remove("manualRating") }
                                        menu = ""
                                    })
                                }
                            }
                        }
                    }
                }
                Text("Tu categoría cambia la Puntuación objetivo que verás en esta partida y que puedes modificar en la pantalla de simulación.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Box {
                    val category = config.value.optString("category")
                    TextButton(onClick = { menu = "category" }, modifier = Modifier.fillMaxWidth()) { Text("${ScorecardData.categoryName(category)} ▾", fontSize = 13.sp) }
                    DropdownMenu(expanded = menu == "category", onDismissRequest = { menu = "" }) { categoryOptions.forEach { item -> DropdownMenuItem(text = { Text(item.second) }, onClick = {
                        config.value = JSONObject(config.value.toString()).put("category", item.first); menu = "" }) } }
                }
                // Without an account the checkbox is hidden and "stunt" keeps its default of
                // false.
                if (accountAvailable) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(checked = config.value.optBoolean("stunt"), onCheckedChange = { config.value = JSONObject(config.value.toString()).put("stunt", it) })
                    Text("Intentar imitar a Tiger")
                }
                Text("Ámbito de los resultados mostrados", fontWeight = FontWeight.Bold)
                Text("Filtra el panel de resultados de este dispositivo. A diferencia de los ajustes masivos de la pantalla de simulación, no cambia el ámbito de cálculo del motor.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column( modifier = Modifier.weight(1f) ) {
                        // A scope key missing from the current option list shows as the raw key.
                        // For example, the default "all" on a course that is not protected shows
                        // "all", because userOptions only has "hole".
                        val selectedScope = (if (protectedCourse) adminOptions else userOptions).firstOrNull { it.first == config.value.optString("scope") }?.second ?: config.value.optString("scope")
                        OutlinedButton( onClick = { menu = "scope" }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp), ) {
                            Text("$selectedScope ▾", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, )
                        }
                        DropdownMenu(expanded = menu == "scope", onDismissRequest = { menu = "" }) { (if (protectedCourse) adminOptions else userOptions).forEach { item -> DropdownMenuItem(text = { Text(item.second) }, onClick = {
                            config.value = JSONObject(config.value.toString()).put("scope", item.first); menu = "" }) } }
                    }
                    // This button is enabled only when a manual rating is set. It marks
                    // "management" and then dismisses the dialog.
                    OutlinedButton(onClick = { menu = "management"; onDismiss() }, enabled = setup, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 10.dp)) { Text(if (setup) "Configurado" else "Sin configurar", fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                if (setup) TextButton( onClick = { 
                    val next = JSONObject(config.value.toString())
                    next.remove("manualRating")
                    config.value = next }, ) { Text("Quitar configuración concreta") }
            }
        },
        confirmButton = { Button(onClick = { onStart(config.value, protectedCourse, 0) }) { Text(if (active) { if (simulated) "Nueva simulación" else "Nueva partida" } else { if (simulated) "Simular" else "Empezar" }) } },
        dismissButton = { TextButton( onClick = { menu = "management"; onDismiss() }) { Text("Gestión") } }
    )
}
