package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
private fun coursesScreenBody(vm: PlayerState, regionsDelegate: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Every choice, this one included, sets regionsDelegate to false after calling setRegion.
        TextButton(onClick = { vm.setRegion(""); regionsDelegate.value = false }, content = { Text("Todas") })
        // Blank regions get no button, and each distinct region appears once, in natural string
        // order.
        vm.cards.map { it.region }.filter { it.isNotBlank() }.distinct().sorted().forEach { region ->
            TextButton(onClick = { vm.setRegion(region); regionsDelegate.value = false }) {
                Text(region)
            }
        }
    }
}
