package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ScorecardSettings(tournament: Boolean, athlete: JSONObject, tees: List<JSONObject>, index: Double?, cr: Double?, sr: Int?, present: Boolean, close: () -> Unit, save: (JSONObject) -> Unit) {
    // Deep copy through a JSON string round-trip, so edits stay off `athlete` until save;
    // unparsable input starts from an empty object. Remembered once, so later changes to `athlete`
    // are not picked up.
    val draft = remember { runCatching { JSONObject(athlete.toString()) }.getOrDefault(JSONObject()) }
    val activeTee = athlete.opt("activeTee")
    // Holds the id of the tee whose option matches `activeTee`, falling back to the raw stored
    // value, or "" when none is set.
    val tee = remember { mutableStateOf(activeTee?.let { value ->
        tees.firstOrNull { tee -> value == option(tee) }?.optString("id") ?: value.toString()
    } ?: "") }
    val active = activeTee?.let { value -> tees.firstOrNull { tee -> value == option(tee) } }
    // Manual when the active tee is flagged, or when a present tee exists and the passed rating
    // and slope equal the stored ones; a null `cr` or `sr` never matches.
    val activeManual = active?.optBoolean("manualRating") == true ||
        present &&
        activeTee != null &&
        cr == athlete.optDouble("courseRating") &&
        sr == athlete.optInt("slopeRating")
    // Category resolution order: no active tee gives NULL, then an explicit stored adult/junior
    // wins, then absence gives NULL, then the tee's reference flags, then a manual rating stays
    // NULL, else adult.
    val initialCategory = if (activeTee == null) {
        JSONObject.NULL
    } else {
        val stored = athlete.opt("category")?.let(::option)
        when {
            stored == "adult" || stored == "junior" -> stored
            !present -> JSONObject.NULL
            active?.optBoolean("adultReference") == true -> "adult"
            active?.optBoolean("juniorReference") == true -> "junior"
            activeManual -> JSONObject.NULL
            else -> "adult"
        }
    }
    val category = remember { mutableStateOf(option(initialCategory)) }
    val scope = remember { mutableStateOf(athlete.opt("scope")?.let(::option) ?: "") }
    val handicap = remember { mutableStateOf(index?.toString() ?: "") }
    // Outside tournaments the allowance is fixed at 100; a stored value is clamped, so 120 becomes
    // 100 and -5 becomes 0.
    val allowanceValue = if (tournament) athlete.optInt("allowedHandicapPercent", 100).coerceIn(0, 100) else 100
    val allowance = remember { mutableIntStateOf(allowanceValue) }
    val manual = remember { mutableStateOf(activeManual) }
    val rating = remember { mutableStateOf(cr?.toString() ?: "") }
    val slope = remember { mutableStateOf(sr?.toString() ?: "") }
    // Saving needs an index and a present tee, plus either listed tees or a non-blank tee with a
    // manual rating.
    val valid = index != null && present && (
        tees.isNotEmpty() || option(tee.value).isNotBlank() && activeManual
    )
    // Non-tournament dialogs are read-only: confirm only closes and is always enabled.
    val locked = !tournament
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                onClick = {
                    if (locked) {
                        close()
                    } else {
                        draft.put("handicapIndex", index ?: JSONObject.NULL)
                        // Cleared first so unchecking "manual" drops a previously saved manual
                        // rating.
                        draft.remove("manualRating")
                        // With org.json, putting a null `cr` or `sr` leaves that key out rather
                        // than storing null.
                        if (manual.value) draft.put("manualRating", JSONObject().put("teeSet", tee.value).put("category", category.value).put("scope", scope.value).put("courseRating", cr).put("slopeRating", sr))
                        save(draft)
                    }
                },
                enabled = valid || locked
            ) { Text(if (locked) "Cerrar" else "Guardar") }
        },
        dismissButton = {
            if (!locked) TextButton(close) { Text("Cancelar") }
        },
        title = { Text("Configuración de tarjeta") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (tees.isEmpty()) {
                    // With no tees the message tells a present-but-unlinked set apart from none at
                    // all, and is hidden when read-only.
                    if (!locked) Text(if (present) "Salidas registradas sin vínculo reutilizable" else "Salidas no disponibles")
                } else {
                    if (locked) Text("Salida autorizada", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (item in tees) FilterChip(
                            selected = item.optString("id") == tee.value,
                            onClick = { tee.value = item.optString("id") },
                            label = { Text(item.optString("name"), fontSize = 12.sp) }
                        )
                    }
                }
                Text("Categoría", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((id, label) in listOf("adult" to "Adulto / senior", "junior" to "Juvenil")) FilterChip(
                        selected = category.value == id,
                        onClick = { category.value = id },
                        label = { Text(label, fontSize = 12.sp) }
                    )
                }
                Text("Ámbito", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((id, label) in listOf("course" to "Campo", "club" to "Club")) FilterChip(
                        selected = scope.value == id,
                        onClick = { scope.value = id },
                        label = { Text(label, fontSize = 12.sp) }
                    )
                }
                // Input is only capped at 7 characters here, not parsed.
                OutlinedTextField(
                    value = handicap.value,
                    onValueChange = { handicap.value = it.take(7) },
                    label = { Text("Índice de hándicap") },
                    readOnly = locked,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (tournament) {
                    Text("Hándicap de competición", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only these four values have chips; a stored allowance such as 80 shows
                        // with none selected.
                        listOf(60, 65, 70, 100).forEach { value ->
                            FilterChip(
                                selected = allowance.intValue == value,
                                onClick = { allowance.intValue = value },
                                label = { Text("$value%") }
                            )
                        }
                    }
                }
                if (tournament) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = manual.value, onCheckedChange = { manual.value = it })
                    Text("Valor manual")
                }
                // Rating fields are capped at 6 and 3 characters and appear only while manual is
                // checked in a tournament.
                if (manual.value && tournament) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(rating.value, { rating.value = it.take(6) }, label = { Text("Rating") }, readOnly = locked, singleLine = true)
                        OutlinedTextField(slope.value, { slope.value = it.take(3) }, label = { Text("Pendiente") }, readOnly = locked, singleLine = true)
                    }
                }
            }
        }
    )
}

@Composable
private fun ScoreReviewDialog(hole: CardHole, save: (Int?, Boolean, Boolean) -> Unit, close: () -> Unit) {
    // Without a gross score, the recorded strokes are offered only when some were recorded.
    val total = remember { mutableStateOf((hole.gross ?: hole.recorded.takeIf { it > 0 })?.toString() ?: "") }
    val pickedUp = remember { mutableStateOf(hole.pickedUp) }
    // Empty or non-numeric text is saved as a null score; the third argument is always true from
    // this dialog.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = { save(total.value.toIntOrNull(), pickedUp.value, true) }) { Text("Guardar") }
        },
        dismissButton = {
            TextButton(close) { Text("Cancelar") }
        },
        title = { Text("Hoyo ${hole.number} · revisar") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = total.value,
                    onValueChange = { total.value = it },
                    label = { Text("Golpes") },
                    singleLine = true
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = pickedUp.value, onCheckedChange = { pickedUp.value = it })
                    Text("Bola recogida")
                }
            }
        }
    )
}
