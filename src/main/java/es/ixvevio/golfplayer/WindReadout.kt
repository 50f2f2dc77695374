package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The open course's wind on the map, in the unit of the map settings, and where it comes from;
 * windNote shows while it loads, and when the value is saved, old or missing. A tap shows the
 * wind's description, with a fresh query; without a value a tap asks again.
 */
@Composable
fun WindReadout(vm: PlayerState, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    val wind = vm.wind
    val unit = vm.mapSettings.windUnit
    Surface(
        { if (wind == null) vm.refreshWind(force = true) else open = true }, modifier,
        shape = RoundedCornerShape(12.dp), color = paper.copy(alpha = .95f), contentColor = forest, shadowElevation = 2.dp
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) {
            if (wind != null) Text("Viento ${wind.speedText(unit)} · viene de ${Math.round(wind.direction)}°", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            if (vm.windLoading || wind == null || wind.saved || wind.isOld()) Text(vm.windNote, color = muted, fontSize = 11.sp)
        }
    }
    if (open && wind != null) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton({ open = false }) { Text("Cerrar") } },
        dismissButton = { TextButton({ open = false; vm.refreshWind(force = true) }) { Text("Actualizar") } },
        title = { Text("Viento") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(wind.description(unit)) } }
    )
}
