/*
 * Draws one club's card in the bag: its name and drawing, a carry field, the roll and total
 * figures, a roll dialog and an NFC tag button. Every edit leaves through change as a new Club
 * built by ClubDistances or ClubRolloutEstimate. The row itself keeps only the dialog flag and the
 * typed text. When the club has no total, an estimated club is built and used for display and for
 * the dialog's starting value, while the warning check and the edits still start from the club as
 * given. Putters skip all distance parts.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs

@Composable
fun BagDistanceRow(club: Club, unit: String, mode: String, flight: BallFlight, tag: () -> Unit, change: (Club) -> Unit) {
    // Keyed to club.id, so if this row is reused for a different club the dialog starts closed.
    var rolloutDialog by remember(club.id) { mutableStateOf(false) }
    // The estimate is only computed when totalDistance is null, so any stored total takes priority
    // over the estimate for display.
    val estimatedRollout = if (club.totalDistance == null) ClubRolloutEstimate.total(club, flight) else null
    // displayedClub is only for display and for the dialog's prefilled roll. The club passed to
    // change is built from club, not from this value.
    val displayedClub = if (estimatedRollout != null) ClubRolloutEstimate.apply(club, flight, mode) else club
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ClubDrawing(club.kind, forest, Modifier.size(32.dp))
                Spacer(Modifier.width(8.dp))
                Text(club.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            }
            if (club.kind != "putter") {
                DistanceInput(club, unit, "carry", "Vuelo", club.carryDistance, Modifier.fillMaxWidth()) { change(ClubDistances.editCarryAuto(club, it, mode, flight)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Roll is total minus carry, e.g. total 180 and carry 165 give 15. It is
                        // null if either value is missing and is not clamped here.
                        val roll = if (displayedClub.totalDistance != null && displayedClub.carryDistance != null) displayedClub.totalDistance!! - displayedClub.carryDistance!! else null
                        val source = if (displayedClub.rolloutEstimate != null) "estimada" else "manual"
                        Text("Rodada $source · ${roll?.let { "≈${Planner.shown(it, unit).toInt()} $unit" } ?: "—"}", color = muted, fontSize = 12.sp)
                        Text("Total · ${displayedClub.totalDistance?.let { "${Planner.shown(it, unit).toInt()} $unit" } ?: "—"}", color = muted, fontSize = 12.sp)
                    }
                    // Disabled without a carry because the dialog's roll can only be saved when a
                    // carry exists.
                    TextButton(onClick = { rolloutDialog = true }, enabled = club.carryDistance != null) { Text("Ajustar") }
                }
                // Checked on the stored club, not on displayedClub, so the warning reflects only
                // the club's own values.
                if (ClubDistances.inconsistent(club)) Text("La rodada manual ha quedado por debajo del nuevo vuelo. Revísala o usa la estimación.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            OutlinedButton(onClick = tag, Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                Text(
                    if (club.nfcTagId == null) "Asignar etiqueta NFC" else "NFC asignada · …" + club.nfcTagId!!.takeLast(6),
                    fontSize = 13.sp
                )
            }
        }
    }
    if (rolloutDialog) {
        // This state lives inside the if block, so it is dropped when the dialog closes and
        // recomputed on each opening. The prefill is total minus carry, floored at 0, with one
        // decimal and a dot separator from Locale.ROOT.
        var rollInput by remember(club.id) { mutableStateOf(displayedClub.totalDistance?.let { total -> club.carryDistance?.let { "%.1f".format(Locale.ROOT, Planner.shown((total - it).coerceAtLeast(0.0), unit)) } }.orEmpty()) }
        // A comma is accepted as the decimal separator before parsing and passing through
        // Planner.meters.
        val rollValue = rollInput.replace(',', '.').toDoubleOrNull()?.let { Planner.meters(it, unit) }
        // Saving needs a finite, non-negative roll and an existing carry, with carry plus roll at
        // most 500. For example, a carry of 200 with a roll of 20 gives 220 and passes.
        val rollValid = rollValue != null && rollValue.isFinite() && rollValue >= 0 && club.carryDistance != null && club.carryDistance!! + rollValue <= 500
        AlertDialog(
            onDismissRequest = { rolloutDialog = false },
            confirmButton = { TextButton(enabled = rollValid, onClick = { change(ClubDistances.editRoll(club, rollValue!!, mode)); rolloutDialog = false }) { Text("Guardar rodada") } },
            dismissButton = { TextButton(onClick = { rolloutDialog = false }) { Text("Cancelar") } },
            title = { Text("Rodada · ${club.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Solo cambia este valor si conoces tu rodada habitual. Se conservará como manual.", fontSize = 13.sp)
                    // Input is only cut to seven characters while typing, and checking is left to
                    // rollValid.
                    OutlinedTextField(rollInput, { rollInput = it.take(7) }, label = { Text("Rodada en $unit") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                    // Computed from club rather than estimatedRollout, so the estimate can replace
                    // a manual total too.
                    val estimateEnabled = ClubRolloutEstimate.total(club, flight) != null
                    TextButton(enabled = estimateEnabled, onClick = { change(ClubRolloutEstimate.apply(club, flight, mode)); rolloutDialog = false }) {
                        Text("Usar estimación de alta fiabilidad")
                    }
                }
            }
        )
    }
}

/**
 * Text field for one distance that shows the value through Planner.shown and reports the typed
 * value through Planner.meters, or null when cleared.
 */
@Composable
private fun DistanceInput(
    club: Club,
    unit: String,
    field: String,
    label: String,
    meters: Double?,
    modifier: Modifier,
    onChange: (Double?) -> Unit
) {
    var text by remember(club.id, unit, field) {
        // One decimal with a trailing ".0" removed, so 150.0 shows as "150" and 150.5 stays
        // "150.5".
        mutableStateOf(meters?.let { m -> "%.1f".format(Locale.ROOT, Planner.shown(m, unit)).removeSuffix(".0") }.orEmpty())
    }
    // Re-sync the text only when the external value no longer matches what was typed
    LaunchedEffect(meters, unit) {
        val current = text.replace(',', '.').toDoubleOrNull()?.let { Planner.meters(it, unit) }
        // A tolerance of 0.000001 avoids rewriting text like "150," or "150." when the parent
        // echoes back the same number.
        if ((current == null && meters != null) || (current != null && (meters == null || abs(current - meters) > 0.000001))) {
            text = meters?.let { "%.1f".format(Locale.ROOT, Planner.shown(it, unit)).removeSuffix(".0") }.orEmpty()
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = muted, fontSize = 12.sp)
        OutlinedTextField(text,
            {
                val parsed = it.replace(',', '.').toDoubleOrNull()
                // `&&` binds tighter than `||`, so empty text is always accepted. Otherwise the
                // text must be at most six characters, finite, above zero and at most 500 after
                // Planner.meters. A rejected keystroke leaves the text unchanged.
                if (it.isEmpty() || it.length <= 6 && parsed?.isFinite() == true && parsed > 0 && Planner.meters(parsed, unit) <= 500) {
                    // Empty text parses to null, so clearing the field reports null.
                    text = it; onChange(parsed?.let { value -> Planner.meters(value, unit) })
                }
            },
            Modifier.fillMaxWidth().semantics(mergeDescendants = false) { contentDescription = "${club.name}: $label en $unit" },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            shape = RoundedCornerShape(12.dp), suffix = { Text(unit, fontSize = 12.sp) })
    }
}
