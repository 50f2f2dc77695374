package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colours of the golf theme used by the home screen's tab row.

// Bottom tab row of the home screen; selecting a tab also clears the current message.
@Composable
private fun HomeTabRow(vm: PlayerState) {
    // navigationBarsPadding keeps the tabs above the system navigation bar.
    Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 9.dp)) {
        // A tab's list position is its index stored in vm.tab, so reordering the list changes
        // which screen each stored index selects. The second value of each pair is the icon key
        // passed to GolfIcon.
        listOf("Campos" to "flag", "Estadísticas" to "stats", "Amigos" to "friends", "Perfil" to "card").forEachIndexed { index, item ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).clickable {
                    // This runs on every tap, so tapping the tab already selected still clears the
                    // message.
                    vm.tab = index; vm.message = ""
                }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Unselected tabs keep the same padded box with a transparent background, so
                // selecting one never shifts the layout.
                Box(
                    Modifier.clip(RoundedCornerShape(11.dp)).background(if (vm.tab == index) Lime else Color.Transparent)
                        .padding(horizontal = 18.dp, vertical = 5.dp)
                ) {
                    GolfIcon(item.second, if (vm.tab == index) Forest else Muted, Modifier.size(22.dp))
                }
                Text(item.first, color = if (vm.tab == index) Forest else Muted, fontSize = 11.sp, fontWeight = if (vm.tab == index) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}
