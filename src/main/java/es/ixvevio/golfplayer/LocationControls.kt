/*
 * Connects a PlannerMapView's simulation and device GPS to Compose screens. BindDeviceGps ties
 * starting, pausing and stopping the GPS to the host lifecycle. RealGpsOption asks for permissions
 * and then calls useMode(false). rememberStrokeReadout copies simulation state into a
 * StrokeReadoutState, which StrokeSummary draws; StrokeAction reads that state and the live map to
 * pick what its button does. The remembered snapshots are rebuilt only when map or version
 * changes, so callers must bump version after the underlying state changes or the readouts stay
 * stale.
 */
package es.ixvevio.golfplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun BindDeviceGps(map: PlannerMapView, version: Int) {
    val host = LocalLifecycleOwner.current
    // Rebuilt only when map or version changes. active is true when the book is enabled, or when
    // the simulation is enabled but not simulated. warm is true when the session has an active
    // round or a prepared start marked confirmed.
    val state = remember(map, version) {
        val active = map.book.enabled ||
            (map.simulation.enabled && !map.simulation.isSimulated)
        val epoch = map.simulation.sourceEpoch
        val warm = map.simulation.session?.let {
            // The trailing == true turns a missing session into warm = false.
            it.activeRound() != null || it.preparedStart()?.optBoolean("confirmed") == true
        } == true
        GpsBindingState(active, epoch, warm)
    }
    // When any key changes or the composable leaves, onDispose removes the observer and stops the
    // GPS, so each restart begins with running = false.
    DisposableEffect(map, host, state) {
        val lifecycle = host.lifecycle
        // Belongs to this run of the effect only; it keeps sync from calling start or stop twice
        // in a row.
        var running = false
        // Starts the device GPS while wanted and visible; otherwise pauses it when it should stay warm.
        fun sync() {
            // Example: with active = true and the lifecycle back at CREATED after ON_STOP, desired
            // is false, so a running GPS is paused or stopped.
            val desired = state.active &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            when {
                desired && !running -> {
                    running = true
                    map.gps.start()
                    map.gps.keepWarm(state.warm)
                }
                !desired && running -> {
                    running = false
                    // running can only become true when state.active is true, so here the choice
                    // comes down to warm: pause keeps a warm GPS ready, otherwise it stops.
                    if (state.active && state.warm) map.gps.pause() else map.gps.stop()
                }
            }
        }
        // On ON_STOP, any simulated walk ends before sync runs. Every event re-runs sync, so
        // returning to STARTED restarts the GPS.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                map.simulation.stopWalking()
            }
            sync()
        }
        lifecycle.addObserver(observer)
        // The observer may already have synced while being added; the running flag turns this
        // repeated call into a no-op.
        sync()
        onDispose {
            lifecycle.removeObserver(observer)
            // Called even if the GPS was only paused or never started.
            map.gps.stop()
        }
    }
}

/**
 * close runs only if useMode(false) does not throw. A failure is reported through notice, with
 * Spanish fallback text when the exception has no message.
 */
private fun activateRealGps(
    map: PlannerMapView,
    close: () -> Unit,
    notice: (String) -> Unit,
) {
    try {
        map.simulation.useMode(false)
        close()
    } catch (e: Exception) {
        notice(e.message ?: "No se pudo activar GPS real")
    }
}

@Composable
fun RealGpsOption(
    map: PlannerMapView,
    close: () -> Unit,
    notice: (String) -> Unit,
) {
    val context = LocalContext.current
    // The callback ignores the granted map and re-checks map.gps.permitted(). Once location is
    // permitted, activation goes ahead even if notifications were refused.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (map.gps.permitted()) {
            activateRealGps(map, close, notice)
        } else {
            notice("Para medir golpes, permite ubicación precisa. Puedes cambiarlo en Ajustes del teléfono → Aplicaciones → Golf Atlas → Permisos.")
        }
    }
    // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so it counts as allowed.
    val notificationsAllowed = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    OutlinedButton(
        onClick = {
            if (map.gps.permitted() && notificationsAllowed) {
                activateRealGps(map, close, notice)
            } else {
                permission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ) +
                        if (Build.VERSION.SDK_INT >= 33)
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                        else emptyArray()
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Usar GPS real") }
    Text(
        "Durante una partida real, el GPS sigue activo con la pantalla bloqueada y muestra una notificación. Al salir del campo o terminar se detiene.",
        color = muted,
        fontSize = 11.sp,
    )
    val gpsWarning = map.gps.warmWarning
    // The warm-GPS warning appears only when it is non-empty.
    if (gpsWarning.isNotEmpty()) {
        Text(gpsWarning, color = forest, fontSize = 12.sp)
    }
    // The settings shortcut is offered only outside simulated mode.
    if (!map.simulation.isSimulated) {
        TextButton(
            onClick = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        ) {
            Text("Preparar en Ajustes")
        }
    }
}

@Composable
fun rememberStrokeReadout(
    map: PlannerMapView,
    version: Int,
): StrokeReadoutState = remember(map, version) {
    // Builds a snapshot that stays fixed until map or version changes.
    val simulation = map.simulation
    // shot may be null. In that case hasShot is false, live is false, and both club fields are
    // null.
    val shot = simulation.latestShot()
    // Example: if Planner.shown gives 152.6 and unit is "m", the text is "153 m". NaN or infinite
    // distances show "Sin distancia".
    val distance = simulation.lastDistance()
    // live also needs the shot's hole to equal map.hole, so an open shot from another hole is not
    // live. gpsLabel is null in simulated mode, and clubKind falls back to "iron" when the key is
    // missing.
    StrokeReadoutState(
        visible = simulation.enabled,
        hasShot = shot != null,
        live = ShotProgress.open(shot) && shot?.optInt("hole") == map.hole,
        distance = if (distance.isFinite()) {
            "${kotlin.math.round(Planner.shown(distance, map.unit)).toInt()} ${map.unit}"
        } else "Sin distancia",
        preparedName = simulation.preparedClub?.name,
        issue = simulation.hitIssue(),
        gpsLabel = if (simulation.isSimulated) null else map.gps.label(),
        walking = simulation.walking,
        lastClubName = shot?.optString("clubName"),
        lastClubKind = shot?.optString("clubKind", "iron"),
    )
}

@Composable
fun StrokeSummary(
    state: StrokeReadoutState,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Both layouts merge their children into one accessibility node with the same description; the
    // ", distancia en curso" suffix is added only while live.
    if (compact) {
        Column(
            modifier = modifier.semantics(mergeDescendants = true) {
                contentDescription = if (state.hasShot) {
                    "Último golpe con ${state.lastClubName}: ${state.distance}" +
                        if (state.live) ", distancia en curso" else ""
                } else "Todavía no hay golpes"
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Último golpe",
                color = muted,
                fontSize = 10.sp,
                lineHeight = 12.sp,
                maxLines = 1,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows "—" when there is no shot or the club name is null.
                Text(
                    (if (state.hasShot) state.lastClubName else null) ?: "—",
                    modifier = Modifier.weight(1f, fill = false),
                    color = forest,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (state.hasShot) {
                    Text(
                        "· ${state.distance}",
                        color = forest,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 15.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        // Returning here keeps the row layout below from also being drawn.
        return
    }
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = if (state.hasShot) {
                "Último golpe con ${state.lastClubName}: ${state.distance}" +
                    if (state.live) ", distancia en curso" else ""
            } else "Todavía no hay golpes"
        },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Último golpe",
            color = muted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 1,
        )
        // With no shot, this shows "—" after the separator.
        Text(
            "· ${if (state.hasShot) state.lastClubName else null ?: "—"}",
            modifier = Modifier.weight(1f, fill = false),
            color = forest,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (state.hasShot) {
            Text(
                "· ${state.distance}",
                color = forest,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 15.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun StrokeAction(
    map: PlannerMapView,
    state: StrokeReadoutState,
    notice: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val simulation = map.simulation
    // In preview only a "Jugar" button is shown. Its failure message goes to notice, and the early
    // return skips the normal action button.
    if (simulation.preview()) {
        Button(
            onClick = {
                try {
                    simulation.playViewedHole()
                } catch (e: Exception) {
                    notice(e.message ?: "No se pudo cambiar de hoyo")
                }
            },
            modifier = modifier,
            shape = RoundedCornerShape(16.dp),
            contentPadding = PaddingValues(4.dp),
        ) {
            Text(
                "Jugar",
                fontSize = 12.sp,
                lineHeight = 15.sp,
                maxLines = 1,
            )
        }
        return
    }
    // Capture only counts outside simulated mode.
    val capturing = !simulation.isSimulated && map.gps.capture.active()
    // Kept across recompositions. The dialog stays while it is true, and its close callback resets
    // it.
    var startSetup by remember { mutableStateOf(false) }
    if (startSetup) {
        SimulationStartDialog(map, { startSetup = false }, notice)
    }
    // Checked in order: cancel a capture, stop walking, ask for a club, then hit. The label reads
    // the snapshot's walking flag, while the click reads simulation.walking live, so the two can
    // differ until version changes.
    val label = when {
        capturing -> "Cancelar"
        state.walking -> "Detener\npaseo"
        state.issue == "Elige un palo" -> "Elige un\npalo"
        else -> "Golpear\naquí"
    }
    Button(
        onClick = {
            try {
                // Same order as the label. Walking is stopped and then replanned. A hit needs an
                // active round or a confirmed prepared start; otherwise the start dialog opens.
                if (capturing) {
                    map.gps.capture.cancel("Registro cancelado")
                } else if (simulation.walking) {
                    simulation.stopWalking()
                    simulation.replan()
                } else if (
                    simulation.session?.activeRound() != null ||
                    simulation.session?.preparedStart()?.optBoolean("confirmed") == true
                ) {
                    simulation.hit()
                } else {
                    startSetup = true
                }
            } catch (e: Exception) {
                // Any exception from these branches goes to notice, so a failed hit or cancel does
                // not crash the screen.
                notice(e.message ?: "No se pudo registrar el golpe")
            }
        },
        modifier = modifier,
        enabled = state.visible && (capturing || state.actionEnabled),
        shape = RoundedCornerShape(16.dp),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 4.dp),
    ) {
        Text(
            label,
            fontSize = 12.sp,
            lineHeight = 15.sp,
            maxLines = 2,
            textAlign = TextAlign.Center,
        )
    }
}
