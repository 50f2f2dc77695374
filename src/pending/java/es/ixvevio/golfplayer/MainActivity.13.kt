package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


// Profile card: brand row, player name, account line and the key stats.
@Composable
private fun profileCard(profile: Profile, vm: PlayerState) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("GOLF ATLAS", color = Lime, fontSize = 10.sp, letterSpacing = 3.sp)
            // The weighted spacer pushes the icon to the row's far end.
            Spacer(Modifier.weight(1f))
            GolfIcon("flag", Lime, Modifier.size(21.dp))
        }
        Spacer(Modifier.height(25.dp))
        Text(profile.name, fontSize = 29.sp, fontWeight = FontWeight.Medium, color = Color.White)
        // Guests get a fixed label; otherwise the session email shows, or an empty line when there
        // is no session.
        Text(if (vm.guest) "Perfil de prueba en este móvil" else vm.repo.session?.email.orEmpty(), color = Lime, fontSize = 11.sp)
        Spacer(Modifier.height(26.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A blank handicap shows a dash so the stat never renders empty.
            CardDatum("HÁNDICAP", profile.handicap.ifBlank { "—" })
            // Only the exact value "left" shows as left-handed; any other value, including an
            // empty one, shows as right-handed.
            CardDatum("JUEGO", if (profile.hand == "left") "Zurdo" else "Diestro")
            CardDatum("MI BOLSA", "${profile.clubs.size} palos")
        }
    }
}

// Opens the profile editor on the friends tab.
private fun openEditProfile(vm: PlayerState) {
    vm.friends.editProfile = true
    vm.tab = 2
}

@Composable
private fun RowScope.publicProfileLabel(vm: PlayerState) {
    // With no friends profile yet, this prompts to pick an alias instead of showing one.
    Text(vm.friends.me?.let { "Perfil público · @${it.alias}" } ?: "Elegir mi alias para Amigos")
}

private fun editFirstField(vm: PlayerState) { vm.edit(0) }

private fun editSecondField(vm: PlayerState) { vm.edit(1) }

private fun editThirdField(vm: PlayerState) { vm.edit(2) }
