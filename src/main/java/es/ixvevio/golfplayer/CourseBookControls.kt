package es.ixvevio.golfplayer

import android.Manifest
import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Places the rail at the bottom-end corner of the enclosing box. The Barras button opens a dialog
 * of the current hole's tees. The GPS button switches the course book to GPS measuring and asks
 * for location access when it is missing. Messages for the user go out through notice instead of
 * being shown here.
 */
@Composable
fun BoxScope.CourseBookControls(
    map: PlannerMapView,
    version: Int,
    bottom: Float,
    notice: (String) -> Unit
) {
    // Whether the tee dialog is open. It is set by the Barras button and cleared by dismissing, by
    // Cerrar or by choosing a tee.
    var tees by remember { mutableStateOf(false) }
    // The callback does not read the grant map it receives. It asks map.gps.permitted() again, so
    // only the gps object's own check decides whether GPS starts or the hint is shown.
    val permission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (map.gps.permitted()) {
                map.gps.start()
                // The GPS button already called useGps before asking for permission. It is
                // repeated here once GPS has actually been started.
                map.book.useGps()
            } else {
                notice("Permite ubicación precisa para medir desde tu posición. También puedes elegir unas barras.")
            }
        }
    // The column sits above a bottom offset of bottom plus MapChrome.RAIL_BOTTOM_GAP. The sum is
    // taken as dp, so the caller's bottom value must already be in dp units.
    Column(
        Modifier.align(Alignment.BottomEnd).padding(bottom = (bottom + MapChrome.RAIL_BOTTOM_GAP).dp),
        verticalArrangement = Arrangement.spacedBy(MapChrome.BUTTON_GAP.dp),
        horizontalAlignment = Alignment.Start
    ) {
        MapRoundButton(
            "Barras",
            "Medir desde las barras del hoyo ${map.hole}",
            icon = { Icon(Icons.Default.Flag, null, Modifier.size(18.dp)) }
        ) { tees = true }
        MapRoundButton(
            "GPS",
            "Medir desde tu ubicación",
            badge = map.gps.accuracyLabel(),
            icon = { Icon(Icons.Default.MyLocation, null, Modifier.size(18.dp)) }
        ) {
            // The book switches to GPS before any permission check. If the user then denies
            // access, the book stays in GPS mode and the readout shows map.gps.label() instead of
            // a distance.
            map.book.useGps()
            // When permission is missing, fine and coarse location are requested together. When it
            // is granted but GPS is not ready yet, the gps label is passed to notice instead.
            if (!map.gps.permitted()) permission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) else if (!map.gps.ready()) notice(map.gps.label())
        }
    }
    // The tee list is rebuilt from map.course.tees(map.hole) each time the dialog composes.
    // Closing without a choice leaves the book's origin unchanged.
    if (tees) AlertDialog(
        onDismissRequest = { tees = false },
        confirmButton = { TextButton({ tees = false }) { Text("Cerrar") } },
        title = { Text("Medir desde barras · hoyo ${map.hole}") },
        text = {
            Column(Modifier.heightIn(max = 350.dp).verticalScroll(rememberScrollState())) {
                val tee = map.course.tees(map.hole)
                // With no tees, only this message appears, and the forEach below draws nothing.
                if (tee.isEmpty()) Text("No hay salidas cartografiadas para este hoyo.")
                tee.forEach { feature ->
                    TextButton(
                        {
                            // The book takes the tee by its id, and the dialog closes in the same
                            // click.
                            map.book.chooseTee(feature.id)
                            tees = false
                        },
                        Modifier.fillMaxWidth()
                    ) {
                        // Falls back to lime when the tee colour cannot be parsed
                        TeeBall(
                            runCatching { ComposeColor(Color.parseColor(feature.color)) }.getOrDefault(lime),
                            Modifier.size(17.dp)
                        )
                        Spacer(Modifier.width(9.dp)); Text(map.course.teeName(feature))
                    }
                }
            }
        }
    )
}

/**
 * Shows a block of fixed height, 173 × scale dp. It has two modes. The club-suggestion mode shows
 * an effort dial and flight adjustments; it is used when suggestions are on, measurements are
 * ready and no target contour is selected. Otherwise a plain distance mode is used. A suggestions
 * switch sits on top, and a dialog is offered when club distances are missing.
 */
@Composable
fun CourseBookReadout(
    map: PlannerMapView,
    version: Int,
    scale: Float,
    configure: () -> Unit
) {
    var missing by remember { mutableStateOf(false) }
    val book = map.book
    val ready = map.measurements.ready()
    // The effort and the adjustment rows are cached under the keys map and version. Changes inside
    // the same map object only show up here when the caller changes version.
    val effort = remember(map, version) { ClubEffort.read(map) }
    // Rows are produced only when suggestions, flight and ready measurements all hold. They are
    // produced for the leg in map.selected; in every other case the list is empty.
    val adjustment = remember(map, version) {
        if (book.suggestions && map.flight.enabled() && ready) map.flight
            .adjustmentRows(map.selected)
        else emptyList()
    }
    Column(
        Modifier.height((173f * scale).dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(
            book.label(),
            Modifier.height((22f * scale).dp),
            color = forest,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
        Row(
            Modifier.fillMaxWidth().height((38f * scale).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Sugerir palos", Modifier.weight(1f),
                color = forest,
                fontSize = 13.sp
            )
            // Switching on without stored club distances leaves the setting off and opens the
            // missing-distances dialog. Switching off always goes through to setSuggestions.
            Switch(book.suggestions, { enabled ->
                if (enabled && !book.hasDistances()) missing =
                    true else book.setSuggestions(enabled)
            })
        }
        if (book.suggestions && ready && map.target == null) {
            // The dial box takes AdjustmentPanelLayout.DIALS × scale dp in height. The adjustment
            // readout gets whatever remains of the fixed column height.
            Box(Modifier.fillMaxWidth().height((AdjustmentPanelLayout.DIALS * scale).dp), Alignment.Center) {
                Box(Modifier.width(170.dp), Alignment.TopStart) {
                    // A club flagged as automatic is labelled as an estimate rather than as the
                    // suggested club.
                    ReadoutEffort(
                        map,
                        effort,
                        if (effort.club?.automatic == true) "Sugerido · estimado" else "Palo sugerido",
                        false
                    )
                }
            }
            FlightAdjustmentReadout(
                adjustment, map.unit, scale
            ) {
                // A tapped row opens the flight details for that row's index, with false as the
                // second argument.
                map.flight.openDetails(it.index, false)
            }
        } else {
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With a target contour, each label is matched by index to map.measureValues(). A
                // label with no matching value shows a dash.
                if (ready && map.target != null) {
                    map.measureLabels()
                        .forEachIndexed { index, label ->
                            Column {
                                Text(
                                    label, color = muted,
                                    fontSize = 11.sp
                                )
                                Text(
                                    map.measureValues().getOrElse(index) { "—" },
                                    color = forest,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                } else Column {
                    Text(
                        "A la diana",
                        color = muted, fontSize = 11.sp
                    )
                    // The aim distance is CourseMath.distance from origin to aim, formatted by
                    // measurements.meters. It shows a dash while measurements are not ready.
                    Text(
                        if (ready) map.measurements
                            .meters(
                                CourseMath
                                    .distance(
                                        map.measurements.origin(),
                                        map.measurements.aim()
                                    )
                            ) else "—",
                        color = forest,
                        fontSize = 28.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                // Salir clears the contour selection. While suggestions are on and measurements
                // are ready, that switches the readout back to suggestion mode.
                if (map.target != null) TextButton({ map.selectContour(null) }) {
                    Text("Salir")
                }
            }
            // While not ready, this line explains why: the GPS status in GPS mode, otherwise a
            // prompt to pick tees. Once ready, it names the leg against plan size minus one. For
            // example, a plan of size 3 with selected 1 reads tramo 1 de 2.
            Text(
                if (!ready) (if (book.fromGps()) map.gps.label() else "Elige unas barras disponibles en este hoyo") else
                    "Plan orientativo · tramo ${map.selected} de ${map.plan.size - 1}",
                color = muted,
                fontSize = 11.sp,
                maxLines = 2
            )
        }
    }
    // Dismissing from outside only closes the dialog. Configurar palos closes it and hands over to
    // configure.
    if (missing) AlertDialog(
        { missing = false },
        confirmButton = {
            TextButton({
                missing = false
                configure()
            }) { Text("Configurar palos") }
        },
        dismissButton = {
            TextButton({
                missing = false
                // Ahora no explicitly turns suggestions off, in addition to closing the dialog.
                book.setSuggestions(false)
            }) { Text("Ahora no") }
        },
        title = { Text("Faltan distancias de palos") },
        text = { Text("Introduce tus carries reales para sugerir un palo con criterio. Mientras tanto puedes seguir usando la app sin sugerencias.") }
    )
}

/** A button of the map's side rail: icon, short label and an optional badge below it. */
@Composable
fun MapRoundButton(
    label: String,
    description: String,
    badge: String? = null,
    icon: @Composable () -> Unit,
    click: () -> Unit
) {
    // The content description is set on the whole surface. The icons passed in by
    // CourseBookControls have a null description, so this text is what accessibility services
    // read.
    Surface(
        onClick = click,
        modifier = Modifier.size(MapChrome.BUTTON_WIDTH.dp, MapChrome.BUTTON_HEIGHT.dp)
            .semantics { contentDescription = description },
        shape = RoundedCornerShape(16.dp),
        color = paper.copy(alpha = .95f),
        contentColor = forest,
        shadowElevation = 2.dp
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            icon()
            Text(label, fontSize = 10.sp, lineHeight = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Without a badge the column holds only the icon and label. The GPS button fills the
            // badge with map.gps.accuracyLabel().
            if (badge != null) Text(badge, color = muted, fontSize = 8.sp, lineHeight = 9.sp, maxLines = 1)
        }
    }
}

/** The suggested club's effort dial; a tap opens the details of the selected shot. */
@Composable
fun ReadoutEffort(map: PlannerMapView, effort: ClubEffort, label: String, showPercentage: Boolean) {
    // The explain action forwards to map.showMeasurementDetail. The dial's content slot shows the
    // club name, or a dash when effort has no club. CourseBookReadout passes false for
    // showPercentage.
    ClubEffortDial(effort, label, showPercentage, explain = { map.showMeasurementDetail() }) {
        Text(
            effort.club?.name ?: "—",
            color = forest,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}
