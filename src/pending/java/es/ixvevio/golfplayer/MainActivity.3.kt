package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Screens report messages by writing to notice, which holds only one at a time, so a newer message
 * replaces an unread one. SetupScreen is given no way to report.
 */
@Composable
private fun PlayerAppContent(
    contentInsets: WindowInsets,
    vm: PlayerState,
    notice: MutableState<String?>
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(contentInsets),
        contentAlignment = Alignment.TopStart
    ) {
        // Any screen value other than "auth", "setup" or "map", including an unknown one, falls
        // back to HomeScreen.
        when (vm.screen) {
            "auth" -> AuthScreen(vm) { notice.value = it }
            "setup" -> SetupScreen(vm)
            "map" -> MapScreen(vm) { notice.value = it }
            else -> HomeScreen(vm) { notice.value = it }
        }

        // This overlay is declared after the screen content, so it draws on top of it. Because it
        // sits inside the padded Box, it leaves the inset areas uncovered.
        if (vm.busy) {
            // Dimmed overlay that swallows touches while work is in progress
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.18f))
                    .clickable {},
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    shadowElevation = 8.dp
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun NoticeDialog(notice: MutableState<String?>) {
    // The dialog exists only while notice is non-null. Both dismissing and OK clear it, which
    // removes the dialog.
    notice.value?.let {
        AlertDialog(
            onDismissRequest = { notice.value = null },
            confirmButton = {
                TextButton(onClick = { notice.value = null }) {
                    Text("OK")
                }
            },
            text = { Text(it) }
        )
    }
}
