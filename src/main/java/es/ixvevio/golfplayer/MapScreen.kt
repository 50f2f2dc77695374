/*
 * Puts the course's PlannerMapView, an Android view built once per course, under Compose overlays:
 * the green header, button rails, stroke bar, readout panel, notice and dialogs. The map reports
 * each change through a callback that bumps version. Composables read map data inside
 * remember(map, version), so every report makes them read it again. The panel reports its measured
 * height to both the map and bottom, and the rails and bars are placed from bottom. Lifecycle stop
 * and start events are forwarded to the map's location camera by an observer, which is removed on
 * dispose. Dialogs open and close through local state flags.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.function.BiConsumer
import java.util.function.IntConsumer

/**
 * Returned by MapScreen's lifecycle DisposableEffect, which is keyed on the map and the lifecycle.
 * A new map or lifecycle removes the old observer before the next one is added.
 */
private class MapScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Stops lifecycle events reaching the observer once the effect leaves composition.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}

/**
 * On dispose, the notice inset is cleared and the map redrawn.
 */
private class MapInsetReset(private val mapView: PlannerMapView) : DisposableEffectResult {
    /**
     * Tied to the notice text's DisposableEffect. When the notice is no longer shown, or the map
     * changes, the height its onSizeChanged last wrote is not kept on the map.
     */
    override fun dispose() {
        mapView.noticeInset = 0f
        mapView.invalidate()
    }
}

/** The map of the open course: the planner view, its readout panel and the controls around it. */
@Composable
fun MapScreen(vm: PlayerState, notice: (String) -> Unit) {
    // Without an open course nothing is drawn. The return comes before any remember, so no state
    // is created.
    val course = vm.course ?: return
    val context = LocalContext.current
    val density = LocalDensity.current
    // Scales below 1 are raised to 1, so the panel's scaled heights never shrink. For example,
    // 0.85 becomes 1 and 1.3 stays 1.3.
    val textScale = density.fontScale.coerceAtLeast(1f)
    // Every change the map reports bumps the version, so what is read from the map is read again.
    var version by remember { mutableIntStateOf(0) }
    // A non-null text opens the details dialog at the end of this function. Null closes it.
    var details by remember { mutableStateOf<String?>(null) }
    // The shot (index, prepared) whose flight details are shown, for its landing mode.
    var leg by remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    // Each of these four flags opens one overlay or dialog: flag placement, layers, playing
    // conditions, the NFC reader.
    var flag by remember { mutableStateOf(false) }
    var layers by remember { mutableStateOf(false) }
    var conditions by remember { mutableStateOf(false) }
    var tagReader by remember { mutableStateOf(false) }
    // The round controls: the round menu, the start dialog and the screen the menu opens for a
    // round ("scorecard", "history", "statistics" or "penalties", with the round id or null).
    var roundMenu by remember { mutableStateOf(false) }
    var startDialog by remember { mutableStateOf(false) }
    var roundScreen by remember { mutableStateOf<Pair<String, String?>?>(null) }
    // A new course builds a new view. That also re-keys both DisposableEffects that take the map
    // and rebinds the GPS.
    val map = remember(course) {
        PlannerMapView(context, course, course.id) { version++ }.apply {
            // Book mode is copied from vm.bookMode only when the view is built. Nothing below
            // writes it again.
            book.enabled = vm.bookMode
            detail = PlannerMapView.Detail { details = it }
            // A flight detail request records which shot it is for, so the dialog can offer
            // LandingChoice, and sets the text that opens the dialog.
            flight.detailsListener = BiConsumer { index, prepared -> leg = index to prepared; details = flight.detailText(index, prepared) }
            // When the map asks for a hole, vm.hole changes, and the AndroidView update block
            // pushes it back through configure.
            holeRequested = IntConsumer { vm.hole = it }
            // The course's two round records, simulated and real GPS, kept for the owner and this
            // revision of the course.
            val owner = vm.repo.owner(); val revision = vm.courseCard?.hash.orEmpty()
            simulation.attach(SimulationSession(context, owner, course, revision, true), SimulationSession(context, owner, course, revision, false))
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(map, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) map.locationCamera.onBackground()
            if (event == Lifecycle.Event.ON_START) map.locationCamera.onForeground()
        }
        lifecycle.addObserver(observer)
        MapScreenDisposable(lifecycle, observer)
    }
    // The map draws under the status bar; its controls keep below it.
    val top = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    // The panel's height over the bottom edge, as the map keeps it; the controls sit above it.
    var bottom by remember { mutableFloatStateOf((MapChrome.PANEL_HEIGHT + MapChrome.PANEL_MARGIN).toFloat()) }
    Box(Modifier.fillMaxSize()) {
        // The factory returns the remembered view. The update block runs at first composition and
        // whenever the state it reads changes. It pushes hole and profile, layers and wind, and
        // flight settings with vm.groundSpeed replacing the stored ground speed, filtered by the
        // feature switches, plus the status-bar inset.
        AndroidView({ map }, Modifier.fillMaxSize()) {
            it.configure(vm.hole, vm.profile)
            it.setLayers(vm.mapSettings, vm.wind)
            it.flight.configure(vm.flightSettings.copy(groundSpeed = vm.groundSpeed).effective(vm.featureSwitches))
            it.updateTopInset(top.value)
        }
        // This is read on every recomposition of this body, without remember. The header exists
        // only while the green-distances switch is on.
        val header = if (vm.featureSwitches.isEnabled(PlayerFeature.GREEN_DISTANCES)) {
            GreenDistanceHeaderData.read(map)
        } else null
        // The green's distances and the wind under them; the map keeps its plan clear of both.
        Column(
            Modifier.padding(
                start = MapChrome.GREEN_HEADER_LEFT.dp, top = top + MapChrome.GREEN_HEADER_TOP.dp,
                end = MapChrome.GREEN_HEADER_RIGHT.dp
            ).fillMaxWidth().onSizeChanged {
                // The header block's measured size, converted from pixels to dp, goes to the map.
                with(density) { map.updateGreenHeader(it.width.toDp().value, it.height.toDp().value) }
            },
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Tapping the header selects the plan's last segment.
            if (header != null) GreenDistanceHeader(header, map.unit, textScale, Modifier.fillMaxWidth()) { map.selectSegment(map.plan.size - 1) }
            if (vm.featureSwitches.isEnabled(PlayerFeature.WIND_DATA)) WindReadout(vm)
        }
        Column(
            Modifier.align(Alignment.TopEnd).padding(top = top + MapChrome.MAP_TOP.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(MapChrome.BUTTON_GAP.dp)
        ) {
            MapRoundButton("Salir", "Cerrar el mapa", icon = { Text("×", fontSize = 18.sp) }) { vm.closeMap() }
            if (vm.featureSwitches.isEnabled(PlayerFeature.MAP_LAYERS)) {
                MapRoundButton("Capas", "Capas del mapa", icon = { Text("≡", fontSize = 18.sp) }) { layers = true }
            }
        }
        // In book mode the book controls replace the lower rail. Both are placed from bottom.
        if (map.book.enabled) CourseBookControls(map, version, bottom, notice)
        else Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 4.dp, bottom = (bottom + MapChrome.RAIL_BOTTOM_GAP).dp),
            verticalArrangement = Arrangement.spacedBy(MapChrome.BUTTON_GAP.dp)
        ) {
            MapRoundButton("Centrar", "Centrar el hoyo", icon = { Text("◎", fontSize = 18.sp) }) { map.centerPlay() }
            if (vm.featureSwitches.isEnabled(PlayerFeature.FLAG_PLACEMENT)) {
                MapRoundButton("Bandera", "Colocar la bandera en el green", icon = { Text("⚑", fontSize = 18.sp) }) { flag = true }
            }
            MapRoundButton("Juego", "Ajustes de juego", icon = { Text("⌒", fontSize = 18.sp) }) { conditions = !conditions }
            // The mode (SIM or REAL) under the control; it centres on the player only when the round allows it.
            val player = remember(map, version) { GpsControlState.read(map) }
            MapRoundButton("Jugador", "Situar al jugador", badge = player.mode, icon = { Text("⛳", fontSize = 16.sp) }) {
                // Outside simulation the tap always locates. In simulation it does nothing unless
                // the round state allows centring on the player.
                if (!map.simulation.enabled || player.centersPlayer) map.simulation.locate()
            }
            // The rail's slot for the clubs' NFC tags: a tag read here prepares its club.
            if (map.hasClubTags()) MapRoundButton("NFC", "Leer la etiqueta NFC de un palo", icon = { Text("⌁", fontSize = 18.sp) }) { tagReader = true }
            MapRoundButton("Partida", "Menú de la partida", icon = { Text("☰", fontSize = 16.sp) }) { roundMenu = true }
        }
        // The stroke bar appears only outside book mode with the simulation on, 8 dp above the
        // panel.
        if (!map.book.enabled && map.simulation.enabled) StrokeBar(vm, map, version, notice, Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = (bottom + 8).dp))
        // The conditions panel takes the stroke bar's place. It is drawn later in the Box, so it
        // covers the bar while open.
        if (conditions) Box(
            Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = (bottom + 8).dp).width(260.dp)
        ) { PlayingConditionsPanel(vm) }
        if (vm.courseNotice.isNotEmpty()) {
            // The effect has no setup step. Only its dispose matters: it clears the inset once the
            // notice goes away.
            DisposableEffect(map) { MapInsetReset(map) }
            Text(
                vm.courseNotice,
                Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = bottom.dp)
                    .fillMaxWidth().onSizeChanged {
                        // The notice's height in dp becomes the map's notice inset, and the map is
                        // redrawn to use it.
                        with(density) { map.noticeInset = it.height.toDp().value }
                        map.invalidate()
                    },
                color = ink,
                fontSize = 11.sp
            )
        }
        // The panel's reported value is its height plus the margin. The map gets it as its panel
        // inset, and bottom gets it so the rails and bars move above the panel.
        MapPanel(vm, map, version, textScale, Modifier.align(Alignment.BottomCenter)) {
            map.updatePanelInset(it)
            bottom = it
        }
        // Every round-menu callback closes the menu first, then opens its target: the history or
        // scorecard screen for the given round, the start dialog, statistics or penalties.
        if (roundMenu) RoundMenu(map, { roundMenu = false }, { roundMenu = false; roundScreen = "history" to it }, { roundMenu = false; roundScreen = "scorecard" to it },
            { roundMenu = false; startDialog = true }, notice,
            // A round's statistics open over the map; without a round, the history on its tab.
            { roundMenu = false; if (it == null) { vm.closeMap(); vm.tab = 1 } else roundScreen = "statistics" to it },
            { roundMenu = false; roundScreen = "penalties" to it })
    }
    // Called with version so the binding is composed again after each change the map reports.
    BindDeviceGps(map, version)
    if (startDialog) SimulationStartDialog(map, { startDialog = false }, notice)
    // RoundScreen gets the setter itself, so it can switch to another screen or close with null.
    roundScreen?.let { (screen, id) -> RoundScreen(vm, map, version, screen, id, notice) { roundScreen = it } }
    if (flag) FlagDialog(map, notice) { flag = false }
    if (layers) LayersDialog(vm) { layers = false }
    // A read tag closes the reader and prepares its club in the simulation.
    if (tagReader) ClubTagReader(vm.profile.clubs, { tagReader = false }) { tagReader = false; map.simulation.selectClub(it) }
    // Both closing paths clear details and leg together, so a later dialog for a plain detail does
    // not show a stale landing choice.
    details?.let { text ->
        AlertDialog(
            onDismissRequest = { details = null; leg = null },
            confirmButton = { TextButton({ details = null; leg = null }) { Text("Cerrar") } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Shown only for flight details. Changing the landing mode rebuilds the text
                    // for the same shot and prepared flag.
                    leg?.let { (index, prepared) -> LandingChoice(map, index) { details = map.flight.detailText(index, prepared) } }
                    Text(text)
                }
            }
        )
    }
}

/** Hole, tee and the readout of the selected shot; the course book's readout in book mode. */
@Composable
private fun MapPanel(
    vm: PlayerState,
    map: PlannerMapView,
    version: Int,
    textScale: Float,
    modifier: Modifier,
    inset: (Float) -> Unit
) {
    // The panel reports its own height, and the Row below switches holes with fixed-width corner
    // slots.
    val density = LocalDensity.current
    var overview by remember { mutableStateOf(false) }
    Surface(
        modifier.fillMaxWidth().padding(MapChrome.PANEL_MARGIN.dp).onSizeChanged {
            // The margin padding comes before onSizeChanged, so the measured height leaves it out.
            // Adding one margin counts the gap under the panel: a 180 dp panel reports 180 plus
            // PANEL_MARGIN.
            with(density) { inset(it.height.toDp().value + MapChrome.PANEL_MARGIN) }
        },
        shape = RoundedCornerShape(20.dp),
        color = paper,
        border = BorderStroke(1.dp, border),
        shadowElevation = 4.dp
    ) {
        Column(Modifier.padding(bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 64 dp corner boxes stay in place even when empty, on the first or last hole,
                // so the title stays centred.
                Box(Modifier.width(64.dp)) {
                    if (vm.hole > 1) HoleCornerButton(vm.hole - 1, true, textScale, Modifier.fillMaxWidth()) { vm.hole -= 1 }
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A par of 0 or less is left out of the header.
                    val par = map.course.par(vm.hole)
                    // The hole's header opens its summary.
                    Text(
                        "Hoyo ${vm.hole}" + if (par > 0) " · Par $par" else "",
                        Modifier.clickable(vm.featureSwitches.isEnabled(PlayerFeature.HOLE_DETAILS)) { overview = true },
                        color = forest, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    if (!map.book.enabled) TeeChoice(map, version)
                }
                Box(Modifier.width(64.dp)) {
                    // There is no next button on the last hole, at index holes.length().
                    if (vm.hole < map.course.holes.length()) {
                        HoleCornerButton(vm.hole + 1, false, textScale, Modifier.fillMaxWidth()) { vm.hole += 1 }
                    }
                }
            }
            Column(Modifier.padding(horizontal = 14.dp)) {
                // In book mode, the book readout's action calls vm.edit(1).
                if (map.book.enabled) CourseBookReadout(map, version, textScale) { vm.edit(1) }
                else PlanReadout(map, version, textScale, vm.featureSwitches)
            }
        }
    }
    if (overview) HoleOverview(map, version) { overview = false }
}

/** The hole's summary: strokes and penalties, par, stroke index, the tee, its lengths and the strokes received. */
@Composable
private fun HoleOverview(map: PlannerMapView, version: Int, close: () -> Unit) {
    // Read once per version, so the dialog follows shots and tee changes while it is open.
    val data = remember(map, version) { HoleOverviewData.read(map) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Cerrar") } },
        title = { Text("Hoyo ${map.hole}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Golpes ${data.strokes} · Penalidades ${data.penalties} · Total ${data.total}")
                Text("Par ${data.par ?: "—"} · Hándicap del hoyo ${data.strokeIndex ?: "—"}")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TeeBall(data.teeColor, Modifier.size(17.dp)); Text("Barras: ${data.teeName}")
                }
                Text("Longitud oficial: ${map.flight.meters(data.nominal)}")
                Text("Desde el primer golpe a la bandera: ${map.flight.meters(data.fromStart)}")
                // The trim drops the joining space when either the stars or the description is
                // empty.
                Text((HandicapStrokes.stars(data.received) + " " + HandicapStrokes.description(data.received)).trim())
            }
        }
    )
}

/**
 * The plan readout reads every value inside remember(map, version), so it is read once per
 * reported change rather than on each recomposition.
 */
@Composable
private fun PlanReadout(map: PlannerMapView, version: Int, textScale: Float, features: FeatureSwitches) {
    // Read once per version: the map changes outside Compose and reports each change.
    val labels = remember(map, version) { map.measureLabels() }
    val values = remember(map, version) { map.measureValues() }
    // By index: 0 is the title, 1 is the contextual note (empty hides it), and 2 is the plan
    // status, shown only for a planned route.
    val texts = remember(map, version) { listOf(map.measurementTitle(), AdjustmentPanelLayout.contextualNote(map.readoutDetail()), map.status()) }
    // The first column: distance to the shot's destination and its slope, or on the green the
    // green's near and far edges.
    val readout = remember(map, version) { listOf(map.readoutDistanceLabel(), map.readoutDistance(), map.readoutSlope()) }
    val green = remember(map, version) { map.readoutGreen() }
    // A contour readout needs a target that is not the green. Any other case shows the first
    // column with the club dials.
    val contour = remember(map, version) { map.target != null && !green }
    val suggested = remember(map, version) { ClubEffort.read(map) }
    val chosen = remember(map, version) { ClubEffort.prepared(map) }
    val rows = remember(map, version) {
        // Adjustment rows appear only when flight is on and the measurements are ready. Otherwise
        // the empty list hides the adjustment readout.
        if (map.flight.enabled() && map.measurements.ready()) map.flight.adjustmentRows(map.selected) else emptyList()
    }
    // More than one plan entry counts as planned. That shows the status line and the aim button.
    val planned = remember(map, version) { map.plan.size > 1 }
    val aimed = remember(map, version) { map.aimAtFlag() }
    Column(Modifier.fillMaxWidth().clickable { map.showMeasurementDetail() }) {
        // Fixed heights scale with the text. For example, with a textScale of 1.3 the header is
        // HEADER × 1.3 dp.
        Text(texts[0], Modifier.height((AdjustmentPanelLayout.HEADER * textScale).dp), color = muted, fontSize = 11.sp)
        // A contour keeps its measure columns; a shot or the green gets the first column and the
        // dials of the suggested club and, when it differs, of the chosen one.
        if (contour) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            labels.forEachIndexed { index, label ->
                Column {
                    Text(label, color = muted, fontSize = 11.sp)
                    // A label with no matching value shows a dash.
                    Text(values.getOrElse(index) { "—" }, color = forest, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        else Row(Modifier.fillMaxWidth().height((AdjustmentPanelLayout.DIALS * textScale).dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(readout[0], color = muted, fontSize = 11.sp)
                Text(readout[1], color = forest, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (green) "${labels[0]} ${values.getOrElse(0) { "—" }} · ${labels[2]} ${values.getOrElse(2) { "—" }}" else readout[2],
                    color = muted, fontSize = 11.sp, maxLines = 1
                )
            }
            if (features.isEnabled(PlayerFeature.SUGGESTED_CLUB_EFFORT)) Box(Modifier.weight(1f)) {
                // The label says "estimado" when the suggested club was picked automatically.
                ReadoutEffort(map, suggested, if (suggested.club?.automatic == true) "Sugerido · estimado" else "Palo sugerido", true)
            }
            // The chosen club's dial needs both switches and a club that differs from the
            // suggested one.
            if (features.isEnabled(PlayerFeature.SELECTED_CLUB_EFFORT) && features.isEnabled(PlayerFeature.CLUB_COMPARISON) && chosen.differsFrom(suggested)) {
                Box(Modifier.weight(1f)) { ReadoutEffort(map, chosen, "Palo elegido", true) }
            }
        }
        // A tapped row opens flight details, which reach MapScreen's details listener and open its
        // dialog with the landing choice.
        if (rows.isNotEmpty()) FlightAdjustmentReadout(rows, map.unit, textScale) { map.flight.openDetails(it.index, it.prepared) }
        if (texts[1].isNotEmpty()) Text(texts[1], color = muted, fontSize = 11.sp, maxLines = 2)
        if (planned) Text(texts[2], color = forest, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
    Row(Modifier.height((AdjustmentPanelLayout.ACTION * textScale).dp), verticalAlignment = Alignment.CenterVertically) {
        // This aim button appears only when a plan exists and no longer points at the flag.
        if (planned && !aimed) TextButton({ map.aimAtFlagAgain() }) { Text("Apuntar a la bandera") }
        TextButton({ map.resetPlan() }) { Text("Recalcular plan") }
    }
}

@Composable
private fun TeeChoice(map: PlannerMapView, version: Int) {
    var open by remember { mutableStateOf(false) }
    Box {
        // Re-read each version so the label follows tee changes from the map.
        val label = remember(map, version) { map.teeLabel() }
        TextButton({ open = true }) { Text("$label ▾", fontSize = 12.sp) }
        DropdownMenu(open, { open = false }) {
            map.course.tees(map.hole).forEach { tee ->
                DropdownMenuItem({ Text(map.course.teeName(tee)) }, {
                    open = false
                    // A tee with no set is passed as an empty id.
                    map.chooseTee(tee.set ?: "")
                })
            }
        }
    }
}

/** FlagPlacementView over the hole's green; saving hands the flag to the planner. */
@Composable
private fun FlagDialog(map: PlannerMapView, notice: (String) -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    // One editor per map, kept while the dialog is recomposed.
    val editor = remember(map) { FlagPlacementView(context, map) }
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().padding(12.dp), RoundedCornerShape(20.dp), color = paper) {
            Column {
                Text(
                    "Bandera · hoyo ${map.hole}", Modifier.padding(14.dp),
                    color = forest, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                )
                AndroidView({ editor }, Modifier.weight(1f).fillMaxWidth())
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                    TextButton({ editor.center() }) { Text("Centro del green") }
                    TextButton(close) { Text("Cancelar") }
                    TextButton({
                        // When placeFlag reports failure, the dialog stays open and shows the
                        // notice.
                        if (map.placeFlag(editor.draft)) close() else notice("No se pudo guardar la bandera en este green.")
                    }) { Text("Guardar") }
                }
            }
        }
    }
}

/** The layers of MapSettings that the map draws. */
@Composable
private fun LayersDialog(vm: PlayerState, close: () -> Unit) {
    val settings = vm.mapSettings
    val features = vm.featureSwitches
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Cerrar") } },
        title = { Text("Capas del mapa") },
        text = {
            Column {
                // Each of these five types is on while it is in settings.visible. Toggling adds it
                // to that set or removes it.
                listOf("green" to "Green", "fairway" to "Calle", "bunker" to "Búnker", "water" to "Agua", "ob" to "Fuera de límites")
                    .forEach { (type, label) ->
                        LayerRow(label, type in settings.visible) {
                            vm.layers(settings.copy(visible = if (it) settings.visible + type else settings.visible - type))
                        }
                    }
                if (features.isEnabled(PlayerFeature.MAP_RELIEF)) LayerRow("Relieve", settings.relief) { vm.layers(settings.copy(relief = it)) }
                if (features.isEnabled(PlayerFeature.WIND_ANIMATION)) LayerRow("Viento", settings.wind) { vm.layers(settings.copy(wind = it)) }
                // The fill's intensity (0: no fill) and the wind animation's opacity, in MapSettings' ranges.
                if (features.isEnabled(PlayerFeature.MAP_FILL)) LayerSlider("Relleno", settings.fill, 0f..1f) { vm.layers(settings.copy(fill = it)) }
                // The wind-opacity slider's range starts at 0.1, so the animation cannot be made
                // fully transparent here.
                if (features.isEnabled(PlayerFeature.WIND_ANIMATION)) LayerSlider("Opacidad del viento", settings.windOpacity, .1f..1f) { vm.layers(settings.copy(windOpacity = it)) }
                if (features.isEnabled(PlayerFeature.WIND_DATA)) WindUnitChoice(settings.windUnit) { vm.layers(settings.copy(windUnit = it)) }
            }
        }
    )
}

@Composable
private fun LayerSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, change: (Float) -> Unit) {
    // The value is shown as a rounded percentage. For example, 0.734 becomes 73.4, which rounds to
    // 73 %.
    Text("$label · ${Math.round(value * 100)} %", color = forest, fontSize = 14.sp)
    Slider(value, change, Modifier.fillMaxWidth().semantics { contentDescription = label }, valueRange = range)
}

/** The wind readout's unit, one of WindUnits.options. */
@Composable
private fun WindUnitChoice(unit: String, change: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // The button shows the name paired with the current unit id.
        TextButton({ open = true }) { Text("Unidad del viento: ${WindUnits.options.first { it.first == unit }.second} ▾") }
        DropdownMenu(open, { open = false }) {
            WindUnits.options.forEach { (id, name) -> DropdownMenuItem({ Text(name) }, { open = false; change(id) }) }
        }
    }
}

@Composable
private fun LayerRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    // The whole row is the toggle. The Checkbox gets no callback, so taps are handled once, by the
    // row.
    Row(
        Modifier.fillMaxWidth().height(40.dp).toggleable(checked, role = Role.Checkbox, onValueChange = change),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked, null)
        Text(label, color = forest, fontSize = 14.sp)
    }
}

/** The shot's landing mode, LandingMode's three; the estimate follows the one chosen. */
@Composable
private fun LandingChoice(map: PlannerMapView, index: Int, changed: () -> Unit) {
    // Keyed on the shot index, so a new shot re-reads its mode from the map.
    var mode by remember(index) { mutableStateOf(map.flight.mode(index)) }
    ChoiceRow(LandingMode.entries.map { it.name to it.title }, mode.name) {
        // The row's key is the enum name, turned back into a mode, stored on the map, then
        // reported so the detail text is rebuilt.
        mode = LandingMode.valueOf(it)
        map.flight.setMode(index, mode)
        changed()
    }
}

/** The golfer's readout over the panel: the last shot, the club to hit with and the hit itself. */
@Composable
private fun StrokeBar(vm: PlayerState, map: PlannerMapView, version: Int, notice: (String) -> Unit, modifier: Modifier) {
    // Read per version through rememberStrokeReadout.
    val state = rememberStrokeReadout(map, version)
    var clubs by remember { mutableStateOf(false) }
    Surface(modifier.width(260.dp), RoundedCornerShape(16.dp), color = paper, border = BorderStroke(1.dp, border), shadowElevation = 4.dp) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                StrokeSummary(state, compact = true)
                Box {
                    // The prepared club's name, or a prompt while none is prepared.
                    TextButton({ clubs = true }) { Text("${state.preparedName ?: "Elegir palo"} ▾", fontSize = 12.sp) }
                    DropdownMenu(clubs, { clubs = false }) {
                        vm.profile.clubs.forEach { club -> DropdownMenuItem({ Text(club.name) }, { clubs = false; map.simulation.selectClub(club) }) }
                    }
                }
                // A GPS shot capture tells how it goes; otherwise the GPS state, or what keeps the hit back.
                Text(map.gps.capture.label().ifEmpty { state.gpsLabel ?: state.issue }, color = muted, fontSize = 10.sp, maxLines = 3)
            }
            // The hit button, 86 × 52 dp, beside the summary.
            StrokeAction(map, state, notice, Modifier.width(86.dp).height(52.dp))
        }
    }
}

/** The screen the round menu opens for a round (null: the active round, or the setup before it). */
@Composable
private fun RoundScreen(vm: PlayerState, map: PlannerMapView, version: Int, screen: String, roundId: String?, notice: (String) -> Unit, open: (Pair<String, String?>?) -> Unit) {
    // Without a simulation session, nothing is shown.
    val session = map.simulation.session ?: return
    val close = { open(null) }
    // Penalties open on their own screen, outside this full-screen dialog.
    if (screen == "penalties") return PenaltyScreen(map, roundId, close, notice)
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = paper) {
            if (screen == "statistics") RoundStatisticsScreen(vm, map.course, session, roundId ?: return@Surface, close) { vm.closeMap(); vm.tab = 1 } else
            if (screen == "history") ShotHistoryScreen(map, version, vm.profile, roundId, close, { undo(map, notice) }, notice)
            else ScorecardScreen(map, session, roundId, roundId?.let(session::round), roundId?.let(session::shots).orEmpty(), notice,
                { open("statistics" to it) }, { open("history" to roundId) }, { open("penalties" to it) }, { h -> vm.updateProfile { it.copy(handicap = h) } }, close)
        }
    }
}

/** Takes back the round's last shot and puts the golfer back on the hole in play. */
private fun undo(map: PlannerMapView, notice: (String) -> Unit) = try {
    // The last shot is undone first, then the golfer is put back on the hole in play, then the
    // map's change hook runs. Any exception's message, or a fallback text, goes to the notice.
    map.simulation.session?.undo(); map.simulation.onHole(); map.changed.run()
} catch (e: Exception) { notice(e.message ?: "No se pudo deshacer el golpe") }
