package es.ixvevio.golfplayer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * Created on first use, which happens in onCreate after super.onCreate, so the activity is
     * ready.
     */
    private val vm by lazy {
        ViewModelProvider(this)[PlayerState::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A friend link in the launching intent is taken before any UI is set.
        receiveFriendLink(intent?.dataString)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = forest,
                    onPrimary = Color.White,
                    primaryContainer = lime,
                    onPrimaryContainer = ink,
                    secondary = forest,
                    onSecondary = Color.White,
                    secondaryContainer = lime,
                    onSecondaryContainer = ink,
                    background = paper,
                    surface = paper,
                    onSurface = ink,
                    onSurfaceVariant = muted,
                    outline = border
                )
            ) {
                PlayerApp(vm)
            }
        }
    }

    private fun receiveFriendLink(uri: String?) {
        if (vm.friends.receiveLink(uri)) {
            // The link is received either way; the jump to tab 2 happens only outside setup and
            // with a session.
            if (vm.screen != "setup" && vm.repo.session != null) {
                vm.screen = "home"
                vm.tab = 2
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent return this link, not the launch one.
        setIntent(intent)
        receiveFriendLink(intent.dataString)
    }
}
