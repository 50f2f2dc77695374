package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Input callbacks of the custom club button: the name is cut to 24 characters.
private fun customClubButtonNameInput(nameState: MutableState<String>, it: String) {
    nameState.value = it.take(24)
}

private fun customClubButtonKindInput(kindState: MutableState<String>, it: String) {
    kindState.value = it
}

@Composable
fun HomeScreen(vm: PlayerState, notice: (String) -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Al llegar una invitacion, lleva a la pestana Amigos.
        LaunchedEffect(vm.screen, vm.guest, vm.friends.pendingToken) {
            // Reruns when the screen, guest flag or pending token changes; guests are never
            // redirected, and tab 2 maps to FriendsScreen below.
            if (!vm.guest && vm.friends.pendingToken != null) vm.tab = 2
        }

        // Weight 1 gives this box all the height the bar leaves, keeping the bar at the bottom.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Any tab outside 0 to 2, negatives included, shows the card screen.
            when (vm.tab) {
                0 -> CoursesScreen(vm)
                1 -> StatisticsScreen(vm)
                2 -> FriendsScreen(vm)
                else -> CardScreen(vm, notice)
            }
        }

        // Barra inferior fija.
        Surface(color = Color.White, shadowElevation = 8.dp) {
            HomeBottomBar(vm)
        }
    }
}
