package es.ixvevio.golfplayer

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import java.math.BigDecimal

val Forest = Color(0xFF214E3C)
val Ink = Color(0xFF20372D)
val Muted = Color(0xFF738078)
val Paper = Color(0xFFF5F5EF)
val Lime = Color(0xFFE2EDC9)
val Border = Color(0xFFDFE4D9)
val forest = Forest; val ink = Ink; val muted = Muted; val paper = Paper; val lime = Lime; val border = Border
val green = Forest; val golfGreen = Forest; val AccentGreen = Forest; val Mint = Lime; val soft = Muted; val Shade = Muted
val bad = Color(0xFFB3261E); val field = Color(0xFFEDF0E5); val Apricot = Color(0xFFE6C55A)
object GolfColors { val Forest = es.ixvevio.golfplayer.Forest; val Muted = es.ixvevio.golfplayer.Muted; val Warm = Paper; val Bark = Ink; val Panel = Color.White; val Fairway = Color(0xFF2E7D4F) }

@Composable
fun PlayerApp(vm: PlayerState) {
    var notice by remember { mutableStateOf<String?>(null) }
    // This is null when the context is not an Activity, and bar styling is then skipped.
    val activity = LocalContext.current as? Activity
    SideEffect {
        activity?.let {
            val controller = WindowCompat.getInsetsController(it.window, it.window.decorView)
            // Light-appearance bars give dark icons. They are switched off on the map so icons
            // stay light.
            controller.isAppearanceLightStatusBars = vm.screen != "map"
            controller.isAppearanceLightNavigationBars = vm.screen != "map"
        }
    }
    // Back is intercepted only on setup and map; other screens keep default back behaviour.
    BackHandler(vm.screen == "setup" || vm.screen == "map") { if (vm.screen=="map") vm.closeMap() else vm.backSetup() }
    // On the map, the top inset is dropped so content draws under the status bar.
    val contentInsets = if (vm.screen == "map") WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom) else WindowInsets.safeDrawing
    Surface(Modifier.fillMaxSize(), color = Paper) {
        PlayerAppContent(contentInsets, vm) { notice = it }
    }
    CompleteProfileDefaults(vm)
    notice?.let { AlertDialog(onDismissRequest = { notice = null }, confirmButton = { Button(onClick = { notice = null }) { Text("Entendido") } }, title = { Text("Aviso") }, text = { Text(it) }) }
}

/**
 * Commas become dots, so "3,5" parses as 3.5. Text that still fails to parse, including empty
 * input or "1.234,5" (which becomes "1.234.5"), yields zero instead of null.
 */
fun String.toBigDecimalZero(): BigDecimal = replace(",", ".").toBigDecimalOrNull() ?: BigDecimal.ZERO
