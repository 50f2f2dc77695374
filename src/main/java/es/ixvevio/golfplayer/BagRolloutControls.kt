/*
 * Renders a button, shown only when a feature switch is on, that opens a dialog for choosing one
 * ball flight for the whole bag. The dialog previews the estimated rollout totals and applies them
 * to the profile. The dialog holds the chosen flight and the replace-manual flag as local state,
 * and every recomposition asks ClubRolloutEstimate for the matching candidate clubs. Apply hands
 * the flight and flag back to BagRolloutControls, which stores the profile built by
 * ClubRolloutEstimate.applyToBag through vm.update. FlightSketch draws a small arc and roll for
 * each option, and shown formats meters in the profile's unit.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun BagRolloutControls(vm: PlayerState) {
    // When the switch is off, nothing is emitted and no dialog state is created.
    if (!vm.featureSwitches.isEnabled(PlayerFeature.BAG_ROLLOUT_ESTIMATE)) return
    // Dialog visibility lives only in this composition, so it starts closed whenever the control
    // re-enters composition.
    var showDialog by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { showDialog = true },
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Falls back to the "Media" label when the profile's ballFlight id matches no entry.
            val flight = BallFlight.entries.firstOrNull { it.id == vm.profile.ballFlight }?.title ?: "Media"
            Text("Trayectoria habitual · $flight", fontWeight = FontWeight.SemiBold)
            Text("Una elección para toda la bolsa", fontSize = 11.sp)
        }
    }
    if (showDialog) {
        BagRolloutDialog(
            profile = vm.profile,
            close = { showDialog = false },
            apply = { flight, override ->
                vm.update(ClubRolloutEstimate.applyToBag(vm.profile, flight, override))
                showDialog = false
            }
        )
    }
}

@Composable
private fun BagRolloutDialog(profile: Profile, close: () -> Unit, apply: (BallFlight, Boolean) -> Unit) {
    // The initial selection comes from the profile, or MEDIUM if the id is unknown. Because
    // remember has no keys, the user's pick survives recompositions even if the profile changes
    // meanwhile.
    var flight by remember { mutableStateOf(BallFlight.entries.firstOrNull { it.id == profile.ballFlight } ?: BallFlight.MEDIUM) }
    var replaceManual by remember { mutableStateOf(false) }
    // Recomputed on each recomposition, so changing the flight or the checkbox immediately updates
    // the count, the example and whether Apply is enabled.
    val candidates = ClubRolloutEstimate.candidates(profile, flight, replaceManual)
    // Counts non-putter clubs that have a total but no rollout estimate, and whose total can be
    // estimated for the selected flight. With 3 such clubs the checkbox reads "mis 3 totales
    // manuales".
    val manual = profile.clubs.count { it.kind != "putter" && it.totalDistance != null && it.rolloutEstimate == null && ClubRolloutEstimate.total(it, flight) != null }
    AlertDialog(onDismissRequest = close, confirmButton = {
        TextButton({ apply(flight, replaceManual) }, enabled = candidates.isNotEmpty()) { Text("Aplicar") }
    }, dismissButton = { TextButton(close) { Text("Cancelar") } }, title = { Text("Trayectoria habitual") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Elige una para toda la bolsa. Usaremos el vuelo de cada palo para aproximar cuánto rueda.", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BallFlight.entries.forEach { option ->
                    val selected = option == flight
                    // The whole card is the click target. The selected option gets a lime fill and
                    // a forest border.
                    Surface(onClick = { flight = option }, modifier = Modifier.weight(1f).semantics { contentDescription = "Trayectoria ${option.title.lowercase()} para toda la bolsa" }, shape = RoundedCornerShape(13.dp), color = if(selected) lime else Color.White, border = BorderStroke(1.dp, if(selected) forest else border)) {
                        Column(Modifier.padding(horizontal = 4.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            FlightSketch(option, Modifier.fillMaxWidth().height(50.dp))
                            Text(option.title, fontSize = 13.sp, fontWeight = if(selected) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
            Text("Estimación para terreno llano de firmeza media. Una madera tendrá más rodada que un hierro corto.", color = muted, fontSize = 12.sp)
            // Prefers the driver as the example, otherwise the first candidate. No example card is
            // shown when there are no candidates.
            val example = candidates.firstOrNull { it.id == "driver" } ?: candidates.firstOrNull()
            example?.let { club ->
                val carry = club.carryDistance!!
                val total = ClubRolloutEstimate.total(club, flight)!!
                Surface(shape = RoundedCornerShape(12.dp), color = forest.copy(alpha = 0.06f)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("Ejemplo · ${club.name}", color = muted, fontSize = 12.sp)
                        // Each figure is rounded on its own, so the parts need not add up to the
                        // total. Converted values 200.4 and 215.6 show as 200 + 15 here, and 216
                        // below.
                        Text("${shown(profile, carry)} vuelo + ${shown(profile, total - carry)} rodada", fontSize = 13.sp)
                        Text("Total estimado: ${shown(profile,total)}", color = forest, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The checkbox appears only when at least one manual total could be replaced.
            if (manual > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(replaceManual, { replaceManual = it })
                Text("Reemplazar también mis $manual totales manuales", Modifier.weight(1f), fontSize = 12.sp)
            }
            Text(if (candidates.isEmpty()) "No hay totales para calcular. Añade las distancias de vuelo o permite reemplazar tus totales manuales." else "Se calcularán ${candidates.size} totales. Los palos sin vuelo se conservan. Podrás editar cualquier cifra después.", color = muted, fontSize = 12.sp)
            Text("Los totales automáticos se recalculan si cambias el vuelo. Editar el total a mano lo deja fijo.", color = muted, fontSize = 11.sp)
        }
    })
}

@Composable
private fun FlightSketch(flight: BallFlight, modifier: Modifier) {
    Canvas(modifier) {
        // The ground line sits at 86% of the height, and the apex value is the y of both Bezier
        // control points. A cubic curve peaks at 0.75·apex + 0.25·ground. For HIGH that is
        // 0.75·(-0.08) + 0.215 = 0.155 of the height, so the negative control y still keeps the
        // arc on the canvas. LOW peaks at about 0.67 and MEDIUM at about 0.42.
        val ground = size.height * .86f
        val start = Offset(size.width * .08f, ground)
        val land = Offset(size.width * .67f, ground)
        val apex = size.height * when(flight) { BallFlight.LOW -> .61f; BallFlight.MEDIUM -> .27f; BallFlight.HIGH -> -.08f }
        // The baseline is drawn 3dp below the ground so it doesn't overlap the ball markers.
        drawLine(border, Offset(0f, ground+3.dp.toPx()), Offset(size.width, ground+3.dp.toPx()), 1.dp.toPx())
        val curve = Path().apply { moveTo(start.x, start.y); cubicTo(size.width*.22f, apex, size.width*.48f, apex, land.x, land.y) }
        drawPath(curve, forest, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
        drawCircle(forest, 2.4.dp.toPx(), start)
        drawCircle(forest, 2.4.dp.toPx(), land)
        // The roll starts at the landing point (67% of the width), so it spans 31% of the width
        // for LOW, 21% for MEDIUM and 10% for HIGH.
        val rolloutEnd = size.width * when(flight) { BallFlight.LOW -> .98f; BallFlight.MEDIUM -> .88f; BallFlight.HIGH -> .77f }
        // The dash pattern is 2dp drawn and 3dp skipped.
        drawLine(Color(0xFFAA873C), land, Offset(rolloutEnd, ground), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx())))
    }
}

/**
 * Converts with Planner.shown into profile.unit, rounds to the nearest integer and appends the
 * unit text.
 */
private fun shown(profile: Profile, meters: Double) = "${Planner.shown(meters, profile.unit).roundToInt()} ${profile.unit}"
