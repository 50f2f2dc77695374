package es.ixvevio.golfplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lets the player correct the stroke total of a hole or mark the ball as picked up.
// save receives (total, pickedUp, clearReview).
@Composable
private fun ScoreReviewAlert(
    hole: CardHole,
    save: (Int?, Boolean, Boolean) -> Unit,
    close: () -> Unit,
    total: MutableState<String>,
    pickedUp: MutableState<Boolean>,
) {
    AlertDialog(
        onDismissRequest = close,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("${hole.recorded} golpes registrados. Indica el total real, incluidos putts y penalizaciones.", fontSize = 13.sp)
                // Input is cut to two characters so it never exceeds 99, the upper bound Guardar
                // checks. While the ball is marked picked up the field is disabled, and Guardar
                // then passes whatever the field holds, possibly null.
                OutlinedTextField(
                    value = total.value,
                    onValueChange = { total.value = it.take(2) },
                    label = { Text("Golpes totales") },
                    singleLine = true,
                    enabled = !pickedUp.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = pickedUp.value, onCheckedChange = { pickedUp.value = it })
                    Text("Bola recogida · 0 puntos Stableford", Modifier.weight(1f), fontSize = 12.sp)
                }
                Text("Esta revisión corrige la tarjeta. Conserva los palos, las posiciones y las distancias originales.", fontSize = 12.sp, color = muted)
                // Shown only for a hole already reviewed; it sends no total, pickedUp false and
                // clearReview true.
                if (hole.reviewed) TextButton(onClick = { save(null, false, true) }) { Text("Quitar revisión", color = muted) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { save(total.value.toIntOrNull(), pickedUp.value, false) },
                enabled = pickedUp.value || total.value.toIntOrNull()?.let { it in 1..99 } == true,
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cerrar") } },
    )
}

@Composable
fun TeeBall(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // A radius just under half the smaller side keeps the centred stroke mostly inside the
        // canvas; a 43 px canvas gives a 20 px radius.
        drawCircle(Color(0xFFE6C55A), radius = size.minDimension / 2.15f, style = Stroke(2.2.dp.toPx()))
        // The offsets are half of the 2.2 × 3.8 dp size, so the mark sits centred on the ball.
        drawRect(color, topLeft = Offset(center.x - 1.1.dp.toPx(), center.y - 1.9.dp.toPx()), size = Size(2.2.dp.toPx(), 3.8.dp.toPx()))
    }
}
