/*
 * Builds the playing-conditions card and its two dialogs on top of a PlayerState. Every change
 * goes back through that state: the ball choice and the dialog toggles build a copy of
 * flightSettings with one field changed and pass it to flightPreview, while the ground control
 * gets previewGround as its change callback and saveGround as its finish callback. Whether each
 * control is enabled comes from the effective flight setting combined with that control's own
 * feature switch. Whether each dialog is open is remembered locally, so both close if the panel
 * leaves composition.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The panel reads vm on each recomposition and never changes its fields directly; all edits go
 * through the PlayerState methods.
 */
@Composable
fun PlayingConditionsPanel(vm: PlayerState) {
    // The two flags decide whether the options dialog or the ball explanation dialog is open; at
    // most one is opened per click.
    var showOptions by remember { mutableStateOf(false) }
    var showExplanation by remember { mutableStateOf(false) }
    // The click lambdas below copy from this one snapshot, so a click changes only its own field
    // and keeps the other settings as they were when the panel last recomposed.
    val settings = vm.flightSettings
    // The panel's master gate is the result of effective() under the current feature switches, not
    // the raw enabled field, so the ground control and the balls follow both.
    val active = settings.effective(vm.featureSwitches).enabled

    Surface(
        shape = RoundedCornerShape(18.dp),
        color = paper,
        border = BorderStroke(1.dp, border),
        shadowElevation = 5.dp
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Ajustes de juego",
                    Modifier.weight(1f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                TextButton(
                    onClick = { showOptions = true },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(0.dp)
                ) { Text("⚙") }
            }

            // The activation button appears only while the panel is inactive, and only the
            // FLIGHT_ROLL switch enables it; if that switch is off, the button is still shown but
            // greyed out.
            if (!active) {
                val enabled = vm.featureSwitches.isEnabled(PlayerFeature.FLIGHT_ROLL)
                TextButton(
                    onClick = { vm.flightPreview(settings.copy(enabled = true)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 36.dp),
                    enabled = enabled,
                    contentPadding = PaddingValues(0.dp)
                ) { Text("Activar vuelo y rodadura") }
            }

            // The ground control needs both the master gate and its own GROUND_CONDITIONS switch
            // to be enabled.
            GroundConditionControl(
                value = vm.groundSpeed,
                change = vm::previewGround,
                finish = vm::saveGround,
                enabled = active && vm.featureSwitches.isEnabled(PlayerFeature.GROUND_CONDITIONS),
                modifier = Modifier.fillMaxWidth()
            )

            // The whole row is clickable, not just the ⓘ label, and its minimum height of 24dp
            // keeps it large enough to tap.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { showExplanation = true }
                    .heightIn(min = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Bola",
                    Modifier.weight(1f),
                    color = muted,
                    fontSize = 11.sp
                )
                Text(
                    "Aproximación ⓘ",
                    color = muted,
                    fontSize = 10.sp
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each entry gets one equal-width column because of weight(1f), in enum
                // declaration order, so adding an entry narrows every cell.
                PlayingBall.entries.forEach { ball ->
                    val selected = settings.ball == ball
                    // This value is the same for every ball, so all balls are enabled or disabled
                    // together.
                    val enabled = active && vm.featureSwitches.isEnabled(PlayerFeature.PLAYING_BALL)
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(when {
                                // The current ball stays visible even when disabled: strong lime
                                // when selected and enabled, faint lime when selected but
                                // disabled, and transparent otherwise.
                                selected && enabled -> lime.copy(alpha = 0.75f)
                                selected -> lime.copy(alpha = 0.25f)
                                else -> Color.Transparent
                            })
                            .selectable(
                                selected = selected,
                                enabled = enabled,
                                role = Role.RadioButton,
                                onClick = { vm.flightPreview(settings.copy(ball = ball)) }
                            )
                            .semantics {
                                // Screen readers get the ball title plus a fixed note instead of
                                // the visible dots.
                                contentDescription =
                                    "Bola ${ball.title}. Perfil aproximado de rodadura"
                            }
                            .padding(vertical = 3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The selected badge gets a 2dp border, but the border turns forest green
                        // only when the ball is both selected and enabled.
                        Surface(
                            modifier = Modifier.size(27.dp),
                            shape = CircleShape,
                            color = Color.White,
                            border = BorderStroke(
                                width = if (selected) 2.dp else 1.dp,
                                color = if (selected && enabled) forest else border
                            ),
                            shadowElevation = 0.dp
                        ) {
                            // The 3x3 dot grid is drawn inside 6dp of padding. With the 27dp
                            // badge, the drawing area is 15dp wide and x/2 gives dot centres at 0,
                            // 7.5 and 15dp, so the edge dots reach 1dp into the padding.
                            Canvas(Modifier.fillMaxSize().padding(6.dp)) {
                                repeat(3) { y ->
                                    repeat(3) { x ->
                                        drawCircle(
                                            color = if (enabled) muted.copy(alpha = 0.4f) else border,
                                            radius = 1.dp.toPx(),
                                            center = Offset(size.width * x / 2f, size.height * y / 2f)
                                        )
                                    }
                                }
                            }
                        }
                        // The text colour shows whether the ball is enabled, and the weight shows
                        // whether it is selected.
                        Text(
                            text = ball.title,
                            color = if (enabled) forest else muted,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            lineHeight = 15.sp
                        )
                    }
                }
            }
        }
    }

    // The dialog gets a lambda that clears the flag, so both Cerrar and dismissing the dialog
    // close it.
    if (showOptions) FlightSettingsDialog(vm) { showOptions = false }
    // This text is fixed and does not depend on the ball that is selected.
    if (showExplanation) {
        AlertDialog(
            onDismissRequest = { showExplanation = false },
            confirmButton = { TextButton({ showExplanation = false }) { Text("Cerrar") } },
            title = { Text("Perfiles de bola") },
            text = {
                Text(
                    "Ofertas representativas de flota, no marcas reales. Elegir una aplica su dinámica " +
                        "de flight, rodadura y bote óptica, impacto audible y colisión 3D al instante."
                )
            }
        )
    }
}

/** The flight-and-roll options; each one stays off while its feature switch is off. */
@Composable
fun FlightSettingsDialog(vm: PlayerState, close: () -> Unit) {
    // Like the panel, each option below builds its new settings from this snapshot with a single
    // field replaced.
    val settings = vm.flightSettings
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Cerrar") } },
        title = { Text("Ajustes de juego") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Only the first option is gated by its switch alone; FlightOption ties the other
                // four to flightSettings.enabled as well.
                FlightOption(vm, "Vuelo y rodadura", PlayerFeature.FLIGHT_ROLL, settings.enabled) { settings.copy(enabled = it) }
                FlightOption(vm, "Viento", PlayerFeature.WIND_ADJUSTMENT, settings.wind) { settings.copy(wind = it) }
                FlightOption(vm, "Desnivel", PlayerFeature.ELEVATION_ADJUSTMENT, settings.elevation) { settings.copy(elevation = it) }
                FlightOption(vm, "Pendiente de rodada", PlayerFeature.ROLL_SLOPE, settings.rollSlope) { settings.copy(rollSlope = it) }
                FlightOption(vm, "Rough", PlayerFeature.ROUGH_ROLL, settings.rough) { settings.copy(rough = it) }
            }
        }
    )
}

/**
 * Availability here checks the raw vm.flightSettings.enabled field, not effective(), which is
 * unlike the panel's master gate.
 */
@Composable
private fun FlightOption(vm: PlayerState, label: String, feature: PlayerFeature, checked: Boolean, change: (Boolean) -> FlightRollSettings) {
    // The options below the main switch only apply while flight is on.
    val available = vm.featureSwitches.isEnabled(feature) &&
        (feature == PlayerFeature.FLIGHT_ROLL || vm.flightSettings.enabled)
    // When an option is unavailable, the row shows it as off without changing the stored value.
    // Turning flight back on shows that option's earlier value again.
    Row(
        Modifier.fillMaxWidth().toggleable(checked && available, available, Role.Switch) { vm.flightPreview(change(it)) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), color = if (available) forest else muted, fontSize = 14.sp)
        // The onCheckedChange is null, so the toggleable row handles all clicks and the Switch
        // only displays the state.
        Switch(checked && available, null, enabled = available)
    }
}
