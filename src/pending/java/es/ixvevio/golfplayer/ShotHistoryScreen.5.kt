package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

// Point editor for a shot: map to pick the point, optional link to the neighbouring shot, cancel and save buttons.
@Composable
private fun historyPointEditorContent(
  from: Boolean,
  map: PlannerMapView,
  shot: JSONObject,
  round: JSONObject,
  preview: List<JSONObject>,
  neighbor: JSONObject?,
  pointState: MutableState<DoubleArray?>,
  touchedState: MutableState<Boolean>,
  shots: MutableList<JSONObject>,
  linkedState: MutableState<Boolean>,
  close: () -> Unit,
  save: (DoubleArray, Boolean) -> Unit
) {
  Column(modifier = Modifier.safeDrawingPadding()) {
    Text(if (from) "¿Desde dónde golpeaste?" else "¿Dónde terminó el golpe?", color = forest, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(18.dp))
    Text("Toca el punto correcto. Puedes ampliar y desplazar el mapa.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp).padding(bottom = 10.dp))
    // The factory builds the view only once. The update lambda runs again on every recomposition
    // so the view follows the current point. clipToBounds keeps the zoomed or panned map from
    // drawing over the text and buttons.
    AndroidView(factory = { context -> createTraceView(map, shot, pointState, touchedState, context) }, update = { view -> bindTraceView(round, preview, shot, pointState, view) }, modifier = Modifier.fillMaxWidth().weight(1f).clipToBounds())
    // The state is read once so the null check and the surface lookup use the same point.
    val point = pointState.value
    if (point != null) {
      // The surface label is worked out again from whatever point is currently selected.
      val name = (if (from) "Salida: " else "Llegada: ") + SimulationSession.surfaceName(ShotProgress.surface(map.course, point))
      Text(name, color = forest, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
    // The link option appears only when there is a neighbouring shot that shares this point.
    if (neighbor != null) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
      Checkbox(checked = linkedState.value, onCheckedChange = { check -> linkedState.value = check })
      Text(
        if (from) "Actualizar también la llegada del golpe ${PenaltyData.number(round, shots, neighbor)}, que comparte este punto." else "Actualizar también la salida del golpe ${PenaltyData.number(round, shots, neighbor)}, que comparte este punto.",
        color = forest, fontSize = 12.sp, modifier = Modifier.weight(1f)
      )
    }
    Text(if (from) "Se recalcularán la distancia y la superficie. El GPS actual no se mueve." else "Guardar fija esta llegada manualmente. Si hubo caída en agua o fuera de límites, indícala desde Penalidad.", color = muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().padding(16.dp)) {
      OutlinedButton({ close() }, modifier = Modifier.weight(1f)) { Text("Cancelar") }
      // Save stays disabled until the map has been touched, so an unchanged starting point cannot
      // be saved. The link checkbox's value goes along with the chosen point.
      Button({ pointState.value?.let { selected -> save(selected, linkedState.value) } }, enabled = touchedState.value && pointState.value != null, modifier = Modifier.weight(1f)) { Text("Guardar") }
    }
  }
}
