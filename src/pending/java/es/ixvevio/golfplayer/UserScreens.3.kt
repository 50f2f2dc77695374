package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun suggestDistancesSetting(p: Profile, vm: PlayerState) {
    Column(
        Modifier.padding(14.dp),
        Arrangement.Top, Alignment.Start) {
        Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
            // The checkbox is controlled: it reflects p.suggestDistances and changes only when a
            // new profile comes back through vm.update. copy keeps every other profile field
            // unchanged.
            Checkbox(p.suggestDistances, { v -> vm.update(p.copy(suggestDistances = v)) })
            // weight(1f) gives the label the remaining row width, so long text wraps instead of
            // pushing the checkbox off screen.
            Text("Sugerir distancias a partir de mis golpes registrados por GPS",
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }
        Text("Verás las sugerencias junto a tus distancias. Tú decides si las aceptas. " +
                "Disponible cuando incorporemos el registro de golpes.",
            color = muted, fontSize = 12.sp, lineHeight = 17.sp)
    }
}
