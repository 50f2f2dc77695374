package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


@Composable
private fun cardScreenColumnContent(profile: Profile, vm: PlayerState) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Tirador del mapa", fontWeight = FontWeight.SemiBold)
        Text("Elige el lado que te resulte más cómodo.", color = Muted, fontSize = 12.sp)
        // The copy changes only handleSide and keeps every other profile field. Each choice calls
        // update, then sync.
        ChoiceRow(
            listOf("auto" to "Automático", "left" to "Izquierda", "right" to "Derecha"),
            profile.handleSide,
        ) { vm.update(profile.copy(handleSide = it)); vm.sync() }
        // Only a hand of exactly "left" shows "izquierda". Any other value, including an empty
        // one, shows "derecha".
        Text(
            "Automático: ${if (profile.hand == "left") "izquierda" else "derecha"} según tu forma de jugar.",
            color = Muted, fontSize = 11.sp,
        )
    }
}

/* ── primitivas reutilizadas ───────────────────────────────────── */

@Composable
fun CardDatum(title: String, value: String) {
    Column {
        Text(title, color = Lime, fontSize = 8.sp, letterSpacing = 1.sp)
        Spacer(Modifier.height(5.dp))
        Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun Glass(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The alpha byte 0xD9 is 217 of 255, about 85% opaque, so what lies behind the card shows
    // faintly through.
    Surface(modifier, shape = RoundedCornerShape(18.dp), color = Color(0xD91A3029), content = content)
}
