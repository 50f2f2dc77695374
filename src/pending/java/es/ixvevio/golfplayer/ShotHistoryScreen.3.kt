package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import org.json.JSONObject

@Composable
private fun ShotEditorTitle(
  number: Int,
) {
  Text("Editar golpe $number")
}

/**
 * Null means no shot is being edited.
 */
private fun closeShotEditor(editing: MutableState<String?>) {
  editing.value = null
}

@Composable
private fun ShotEditorContent(
  edited: JSONObject,
  sim: SimulationOverlay,
  round: JSONObject,
  shotId: String?,
  selected: MutableState<String?>,
  events: List<JSONObject>,
  clubPicker: MutableState<Boolean>,
  pointEditor: MutableState<String?>,
  penaltyId: MutableState<String?>,
  penalty: MutableState<Boolean>,
  mapMode: MutableState<Boolean>,
  editing: MutableState<String?>,
) {
  // Scrollable because the list of penalty events below has no fixed length.
  Column(
    Modifier.verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    Text(
      "Hoyo ${edited.optInt("hole")} \u00b7 ${edited.optString("clubName")}",
      color = forest,
      fontWeight = FontWeight.SemiBold,
    )
    // Only shown when the recorded start accuracy is a usable positive value
    edited.optDouble("startAccuracyMeters").takeIf { it.isFinite() && it > 0.0 }?.let { accuracy ->
      Text(
        "Precisi\u00f3n GPS del golpe: \u00b1${round(accuracy).toInt()} m",
        color = muted,
        fontSize = 12.sp,
      )
    }
    TextButton(onClick = { clubPicker.value = true }) {
      Text("Cambiar palo")
    }
    TextButton(onClick = {
      sim.stopWalking()
      pointEditor.value = "start"
    }) {
      Text("Ajustar inicio")
    }
    // shotId must be non-null here or this throws. If the shot has a penalty incident, the button
    // below edits that penalty instead of adjusting the end point.
    val incident = PenaltyData.incident(round, shotId!!)
    TextButton(onClick = {
      if (incident != null) {
        penaltyId.value = incident.optString("id")
        penalty.value = true
      } else {
        sim.stopWalking()
        pointEditor.value = "end"
      }
    }) {
      Text(if (incident != null) "Editar penalizaci\u00f3n" else "Ajustar final")
    }
    // Clearing editing closes this editor, so the map opens with this shot selected.
    TextButton(onClick = {
      selected.value = shotId
      mapMode.value = true
      editing.value = null
    }) {
      Text("Ver en mapa")
    }
    HorizontalDivider()
    events.forEach { event ->
      TextButton(onClick = {
        penaltyId.value = event.optString("id")
        penalty.value = true
      }) {
        Text(event.optString("label"))
      }
    }
    // A null penaltyId makes the penalty editor create a new entry rather than load an existing
    // one.
    TextButton(onClick = {
      penaltyId.value = null
      penalty.value = true
    }) {
      Text("A\u00f1adir penalizaci\u00f3n")
    }
  }
}
