/*
 * Builds the Compose screens for a golf app: a premium-gated hit-rate card with a ring chart, a
 * three-step profile and bag setup wizard, a course search list, and a course detail view. Every
 * screen reads its data from the PlayerState passed in. Changes go back through vm.updateProfile,
 * vm.update, vm methods or direct property writes on vm. Local remembered state holds only UI
 * choices: the club whose tag dialog is open, the selected course and whether the region dialog is
 * shown. CoursesScreen draws CourseDetailScreen instead of the list while a course is selected,
 * and back clears that selection.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Five tabs; their ordinals follow this declaration order.
 */
enum class HomeTab { PLAY, BAG, STATS, SOCIAL, SACOC }

/**
 * Access counts as active when either unlock flag is set or the expiry is 0L, which this code
 * reads as no expiry. Otherwise the current wall-clock time is compared with the expiry, and the
 * bound is inclusive. With an expiry of 1000, a time of 1000 gives true and a time of 1001 gives
 * false.
 */
fun isPremiumAccessActive(p: Profile): Boolean {
    // The flags and the 0L case return before the clock is read, so a changed device clock cannot
    // affect them.
    if (p.featureUnlocked || p.adminUnlocked || p.premiumExpiresAtEpochMs == 0L) return true
    return System.currentTimeMillis() <= p.premiumExpiresAtEpochMs
}

@Composable
fun BagPremiumContent(vm: PlayerState) {
    val p = vm.profile
    val premium = isPremiumAccessActive(p)
    val rate = BagIntelligence.catchRate(p, premium)
    // The order of the cases matters: without premium the locked text wins even when a rate
    // exists, and a percentage shows only with premium and a non-null rate.
    val completeLabel = when {
        !premium -> "El porcentaje de fiabilidad y el cálculo avanzado es una función Premium"
        rate == null -> "Registra algunas tiradas para calcularlo"
        else -> "Tienes un acierto del ${BagIntelligence.percentLabel(rate)}"
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = lime.copy(alpha = 0.55f),
            border = BorderStroke(1.dp, forest)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // weight(1f) gives the label all the width the chart and lock leave free, and
                // maxLines = 1 cuts a long label to one line.
                Text(completeLabel, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                GolfPlayerAppTheme {
                    // The chart receives rate whether or not premium is active. It draws a filled
                    // arc only for a non-null rate, so whether anything is filled without premium
                    // depends on what catchRate returns.
                    CircularRangeChart(rate, forest, compact = true, modifier = Modifier.size(54.dp))
                }
                if (!premium) Text("🔒", fontSize = 18.sp)
            }
        }
        if (premium) {
            Text(
                "Este porcentaje es la relación entre tus impactos válidos y las veces que has cogido cada palo. No filtra por viento, altura o terreno; cuantos más palos registres, más fiable será.",
                color = muted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * A ring filled by the share of rate (0..1); without a rate only the track shows. Compact rings
 * draw a thinner stroke.
 */
@Composable
fun CircularRangeChart(rate: Double?, color: Color, compact: Boolean = false, modifier: Modifier = Modifier) {
    // A stroke is drawn centred on its path, so the arc is inset by half a stroke and its box
    // shrinks by a full stroke to keep the ring inside the canvas. A 54dp compact chart has a 5dp
    // stroke, a 49dp arc box and a 2.5dp inset.
    Canvas(modifier) {
        val stroke = (if (compact) 5.dp else 9.dp).toPx()
        val inset = stroke / 2f
        val arcSize = Size(size.width - stroke, size.height - stroke)
        // The full 360° track is always drawn first, in the border colour, so the coloured arc
        // sits on top of it.
        drawArc(border, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
        // The arc starts at -90°, which is 12 o'clock, and sweeps clockwise by 360 × rate after
        // clamping to 0..1. A rate of 0.25 sweeps 90° and ends at 3 o'clock; a rate of 1.3 is
        // clamped to a full ring.
        rate?.let { drawArc(color, -90f, 360f * it.toFloat().coerceIn(0f, 1f), false, Offset(inset, inset), arcSize, style = Stroke(stroke, cap = StrokeCap.Round)) }
    }
}

/**
 * A wizard driven by p.step: step 0 edits personal data, step 1 picks clubs, and any later step
 * edits distances. The bottom button calls vm.next(), and the back button calls vm.backSetup().
 * Each edit replaces the profile through vm.updateProfile.
 */
@Composable
fun SetupScreen(vm: PlayerState) {
    val p = vm.profile
    // Holds the id of the club whose tag dialog is open; null means no dialog is shown.
    var tagClubId by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.backSetup() }) { Text("← Atrás", color = forest, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.weight(1f))
            Eyebrow("Tu perfil · ${p.step + 1} / 3")
        }
        Row(Modifier.padding(horizontal = 26.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Segment i is filled when i <= step, so step 1 fills the first two of the three
            // segments.
            repeat(3) { Box(Modifier.weight(1f).height(4.dp).background(if (it <= p.step) forest else border)) }
        }
        // The bag counter shows only from step 1 on.
        if (p.step > 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(paper)
                    .padding(horizontal = 26.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Eyebrow("Tu bolsa")
                Spacer(Modifier.weight(1f))
                // Only more than 14 clubs turns the count red-brown: 14/14 stays forest and 15/14
                // changes colour.
                val tooManyClubs = p.clubs.size > 14
            Text(
                    text = "${p.clubs.size}/14 palos",
                    color = if (tooManyClubs) Color(0xFFAE512D) else forest,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
            }
        }
        // Keyed by step so every step starts with its own scroll state.
        key(p.step) {
        // weight(1f) gives this scrolling body only the height between the header and the bottom
        // button column, so the button stays visible. The outer imePadding lifts both above the
        // keyboard.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(26.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            when (p.step) {
                0 -> {
                    Heading(if (vm.editing) "Tu perfil" else "Vamos a conocerte", "Lo esencial para adaptar la aplicación a ti.")
                    // Names longer than 60 characters are cut to 60.
                    Field(p.name, { vm.updateProfile { profile -> profile.copy(name = it.take(60)) } }, "Nombre o alias")
                    // Only digits, commas and dots are kept, and then the first four characters.
                    // "12,5x" becomes "12,5", and "-3" becomes "3" because the minus is dropped.
                    Field(p.handicap, { vm.updateProfile { profile -> profile.copy(handicap = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(4)) } }, "Hándicap exacto · opcional", KeyboardType.Decimal)
                    Text("Puedes dejarlo vacío si todavía no lo tienes.", color = muted, fontSize = 12.sp)
                    Text("Sexo", fontWeight = FontWeight.SemiBold)
                    // Each pair is stored value to label; the profile stores the first part, such
                    // as "men".
                    ChoiceRow(listOf("men" to "Hombre", "women" to "Mujer"), p.ratingCategory) { value -> vm.updateProfile { it.copy(ratingCategory = value) } }
                    Text("Lo usamos para elegir automáticamente la categoría de valoración de tus partidas.", color = muted, fontSize = 12.sp)
                    Text("Barras de salida habituales", fontWeight = FontWeight.SemiBold)
                    PreferredTeeChoice(p.preferredTee) { value -> vm.updateProfile { it.copy(preferredTee = value) } }
                    Text(
                        "Empezarás con estas barras si están disponibles. Podrás cambiarlas antes del primer golpe.",
                        color = muted,
                        fontSize = 12.sp
                    )
                    Text("¿Cómo juegas?", fontWeight = FontWeight.SemiBold)
                    ChoiceRow(listOf("right" to "Diestro", "left" to "Zurdo"), p.hand) { value -> vm.updateProfile { it.copy(hand = value) } }
                    Text("Tus distancias", fontWeight = FontWeight.SemiBold)
                    ChoiceRow(listOf("m" to "Metros", "yd" to "Yardas"), p.unit) { value -> vm.updateProfile { it.copy(unit = value) } }
                    // The licence field appears only when editing an existing profile.
                    if (vm.editing) {
                        // Only digits are kept, up to 24 of them.
                        Field(p.licenseNumber, { vm.updateProfile { profile -> profile.copy(licenseNumber = it.filter(Char::isDigit).take(24)) } }, "Licencia federativa · opcional")
                        Text(
                            "Puedes completarla cuando quieras.",
                            color = muted,
                            fontSize = 12.sp
                        )
                    }
                }
                1 -> {
                    Heading("Tu bolsa, a tu manera", "Toca los palos que llevas.")
                    // The order of this list sets the order of the sections; each label is paired
                    // with the kind its clubs must match.
                    listOf("Maderas" to "wood", "Híbridos" to "hybrid", "Hierros" to "iron", "Wedges" to "wedge", "En el green" to "putter").forEach { (label, kind) ->
                        Eyebrow(label)
                        // Each section shows the standard clubs of its kind plus profile clubs of
                        // that kind whose id is not standard, such as custom clubs. Entries are
                        // deduplicated by id.
                        val categoryClubs = standardClubs
                            .filter { it.kind == kind }
                            .plus(p.clubs.filter { it.kind == kind && standardClubs.none { standard -> standard.id == it.id } })
                            .distinctBy { it.id }
                        // Clubs are split into rows of three. Five clubs give a row of three and a
                        // row of two.
                        ClubOrder.sorted(categoryClubs).chunked(3).forEach { rowClubs ->
                            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                                rowClubs.forEach { club ->
                                    val selected = p.clubs.any { it.id == club.id }
                                    // A tap toggles by id. Removing a club also drops its entry
                                    // from tags, and adding one re-sorts the bag with ClubOrder.
                                    // selected comes from p as it was at composition, so the
                                    // branch matches what the tile shows.
                                    Surface(
                                        { vm.updateProfile { profile -> if (selected) profile.copy(clubs = profile.clubs.filterNot { it.id == club.id }, tags = profile.tags - club.id) else profile.copy(clubs = ClubOrder.sorted(profile.clubs + club)) } },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(17.dp),
                                        color = if (selected) lime else Color.White,
                                        border = BorderStroke(1.dp, if (selected) forest else border)
                                    ) {
                                        // Putters are always labelled "Putter", whatever their
                                        // short name is.
                                        Text(
                                            if (kind == "putter") "Putter" else club.short,
                                            fontWeight = FontWeight.ExtraBold,
                                            color = if (selected) forest else Color(0xFF111827),
                                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 17.dp),
                                            fontSize = 15.sp
                                        )
                                    }
                                }
                                // Spacers fill a short row so each tile keeps a third of the
                                // width; a row of two gets one spacer.
                                repeat(3 - rowClubs.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                    // A custom club is added in sorted order, and its short name is stored as its
                    // tag under its id.
                    CustomClubButton { custom -> vm.updateProfile { profile ->
                            profile.copy(
                                clubs = ClubOrder.sorted(profile.clubs + custom),
                                tags = profile.tags + (custom.id to custom.short)
                            )
                        } }
                    // This is only a note; nothing here gives the button below a club-count
                    // condition.
                    if (p.clubs.size > 14) Info("Has seleccionado más de 14 palos. Puedes ajustar tu bolsa antes de jugar.")
                }
                else -> {
                    Heading("Pon distancia a tu juego")
                    Info("Escribe solo el vuelo de cada palo, hasta el primer bote. Estimamos la rodada por ti; puedes ajustarla si la conoces.")
                    // Only a distanceMode of "total" reads as total distance; any other value is
                    // described as flight.
                    Text("Tus sugerencias siguen usando ${if (p.distanceMode == "total") "la distancia total" else "el vuelo"}.", color=muted, fontSize=12.sp)
                    BagRolloutControls(vm)
                    // key(club.id) keeps each row's remembered state with its club when the list
                    // is re-sorted or clubs are removed.
                    ClubOrder.sorted(p.clubs).forEach { club ->
                        key(club.id) {
                            // An unknown ballFlight id falls back to MEDIUM. The lookup runs once
                            // per row, but the result is the same for every row.
                            val flight = BallFlight.entries.firstOrNull { it.id == p.ballFlight } ?: BallFlight.MEDIUM
                            // tag opens the dialog for this club. change replaces the club with
                            // the same id in the profile list, keeping its position.
                            BagDistanceRow(
                                club = club,
                                unit = p.unit,
                                mode = p.distanceMode,
                                flight = flight,
                                tag = { tagClubId = club.id },
                                change = { updated -> vm.updateProfile { profile -> profile.copy(clubs = profile.clubs.map { if (it.id == updated.id) updated else it }) } }
                            )
                        }
                    }
                    Surface(shape=RoundedCornerShape(18.dp), color=lime.copy(alpha=.6f)) { Text("Recibirás sugerencias aproximadas, incluida una cautelosa cuando haya viento relevante. Son orientativas, no recomendaciones deportivas.", color=forest, fontSize=12.sp, modifier=Modifier.fillMaxWidth().padding(14.dp)) }
                }
            }
            // Every step ends with the current vm message.
            val message = vm.message
            Info(message)
        }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper)
                .padding(horizontal = 26.dp, vertical = 14.dp)
        ) {
            // The label is chosen in order. Editing on step 0 or 2 shows "Guardar cambios";
            // editing on step 1 still shows "Continuar". The tap always calls vm.next().
            Primary(
                when {
                    vm.editing && (p.step == 0 || p.step == 2) -> "Guardar cambios"
                    p.step < 2 -> "Continuar"
                    else -> "Mi bolsa está lista"
                }
            ) { vm.next() }
        }
    }
    // The club is looked up again in the current profile. If it has been removed, no dialog shows,
    // even though tagClubId stays set.
    val clubId = tagClubId
    val club = clubId?.let { id -> p.clubs.firstOrNull { it.id == id } }
    if (club != null) {
        // assign stores the tag through vm.setClubTag and then closes the dialog; close only
        // closes it.
        ClubTagDialog(
            club = club,
            clubs = p.clubs,
            close = { tagClubId = null },
            assign = { label, shared -> vm.setClubTag(club.id, label, shared); tagClubId = null }
        )
    }
}

/**
 * A full-width, 58dp-tall button with rounded corners and a forest background.
 */
@Composable
fun PrimaryV1(text:String,enabled:Boolean=true,action:()->Unit)=Button(action,enabled=enabled,modifier=Modifier.fillMaxWidth().height(58.dp),shape=RoundedCornerShape(18.dp),colors=ButtonDefaults.buttonColors(containerColor=forest)){Text(text,fontWeight=FontWeight.Bold)}

/**
 * The new value is built from the p passed in, not from vm.profile, and the whole profile is
 * handed to vm.update.
 */
@Composable
fun suggestDistancesSetting(p: Profile, vm: PlayerState) {
    Column(
        Modifier.padding(14.dp),
        Arrangement.Top, Alignment.Start) {
        Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
            // The checkbox is controlled: it reflects p.suggestDistances and changes only when a
            // new profile comes back through vm.update. copy keeps every other profile field
            // unchanged.
            Checkbox(p.suggestDistances, { v -> vm.update(p.copy(suggestDistances = v)) })
            // weight(1f) gives the label the remaining row width, so long text wraps instead of
            // pushing the checkbox off screen.
            Text("Sugerir distancias a partir de mis golpes registrados por GPS",
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }
        Text("Verás las sugerencias junto a tus distancias. Tú decides si las aceptas. " +
                "Disponible cuando incorporemos el registro de golpes.",
            color = muted, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

// ── Pantalla principal: campos + fichas, o la ficha abierta ──────────
@Composable
fun CoursesScreen(vm: PlayerState) {
    val context = LocalContext.current
    // When non-null, the detail screen replaces the list. It lives only in this composable's
    // remembered state.
    var selectedCourse by remember { mutableStateOf<CourseCard?>(null) }
    // Kept as a MutableState object so coursesScreenBody can close the dialog itself.
    val regions = remember { mutableStateOf(false) }
    // A grant of either coarse or fine location is enough to call vm.locate(); denying both leaves
    // a note and keeps name search usable.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) {
            vm.locate()
        } else {
            vm.locationNote = "Sin permiso de ubicaci\u00f3n. Puedes seguir buscando por nombre y comunidad."
        }
    }

    // Copied to a local because a delegated state var cannot be smart-cast to non-null.
    val detail = selectedCourse
    if (detail != null) {
        CourseDetailScreen(
            course = detail,
            vm = vm,
            back = { selectedCourse = null }
        )
        // While a course is open, the search screen is not composed at all; back clears the
        // selection and the list comes back with the search state kept in vm.
        return
    }

    // Gives pairs of a card and an Int rank, which both sort orders below use.
    val matches = CourseSearch.filtered(
        vm.cards,
        vm.region,
        vm.search
    )
    // Nearby mode orders by distance first (unknown distance last), then by match rank and name
    val filtered = if (vm.near) {
        // A null distance maps to Double.MAX_VALUE, so those courses sort after every located one.
        matches.sortedWith(
            compareBy<Pair<CourseCard, Int>> { CourseSearch.km(it.first, vm.position) ?: Double.MAX_VALUE }
                .thenBy { it.second }
                .thenBy { it.first.name }
        )
    } else {
        // Without nearby mode, cards sort by ascending rank, with name breaking ties.
        matches.sortedWith(
            compareBy<Pair<CourseCard, Int>> { it.second }
                .thenBy { it.first.name }
        )
    }.map { it.first }

    Column(
        modifier = Modifier.fillMaxSize().padding(start = 22.dp, top = 18.dp, end = 22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank profile name falls back to "golfista".
            Eyebrow("Hola, ${vm.profile.name.ifBlank { "golfista" }}")
            Text("Encuentra tu campo", color = ink, fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = vm.search,
                onValueChange = { vm.search = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Buscar campo\u2026") },
                singleLine = true,
                trailingIcon = {
                    if (vm.search.isNotEmpty()) {
                        // The clear button shows only while there is text to clear.
                        TextButton(onClick = { vm.search = "" }) { Text("\u00d7") }
                    }
                }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { regions.value = true }) {
                    // A blank region shows the placeholder label in place of a region name.
                    Text(vm.region.ifBlank { "Comunidad \u25be" }, fontSize = 11.sp, maxLines = 1)
                }
                // The chip is disabled while locating.
                FilterChip(
                    selected = vm.near,
                    enabled = !vm.locating,
                    onClick = {
                        if (vm.near) {
                            // Turning nearby mode off never asks for or drops permissions.
                            vm.near = false
                        } else if (
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Permission is requested only when neither coarse nor fine location
                            // is already granted.
                            permission.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            )
                        } else {
                            // At least one location permission is already held, so the app locates
                            // without asking.
                            vm.locate()
                        }
                    },
                    label = {
                        Text(if (vm.locating) "Localizando\u2026" else "Cerca de m\u00ed", fontSize = 12.sp)
                    }
                )
            }
        }

        // weight(1f) gives the list only the height left below the search controls, so they stay
        // in place while the list scrolls.
        Box(modifier = Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 14.dp)
            ) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The count is the filtered and sorted list, not every course in vm.
                        Eyebrow("Campos \u00b7 ${filtered.size}")
                        TextButton(onClick = { vm.refresh() }) { Text("Actualizar") }
                    }
                }

                // The location note and the vm message are shown only when they are not blank.
                if (vm.locationNote.isNotBlank()) item { Info(vm.locationNote) }
                if (vm.message.isNotBlank()) item { Info(vm.message) }

                // The empty card appears below the header and any notes, which are still shown.
                if (filtered.isEmpty()) {
                    item { Info("No hay campos con esta b\u00fasqueda.") }
                }

                // Keys let rows keep their state when the order changes. LazyColumn rejects
                // duplicate keys, so the card id must be unique within the list.
                items(filtered, key = { it.id }) { course ->
                    val saved = course.id in vm.favorites
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping the tile opens the detail screen by selecting this course.
                        CourseTile(course, vm.repo) { selectedCourse = course }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Distance is shown whenever a position is known, even when "Cerca de
                            // mí" is off.
                            val km = CourseSearch.km(course, vm.position)
                            // String.format uses the default locale, so 3.456 shows as "3.5 km",
                            // or "3,5 km" where a comma is the decimal mark.
                            Text(
                                if (km != null) course.region + "  \u00b7  " + "%.1f km".format(km) else course.region,
                                color = muted,
                                fontSize = 13.sp,
                                modifier = Modifier.weight(1f)
                            )
                            // saved was read when this row was composed, so the label and colour
                            // show the state before the tap.
                            OutlinedButton(
                                onClick = { vm.toggleFavorite(course.id) },
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = if (saved) green else muted),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                            ) { Text(if (saved) "\u2605 Guardado" else "\u2606 Guardar") }
                        }
                    }
                }
            }
        }
    }

    // Selector de comunidad: "Todas" y un botón por comunidad del catálogo.
    if (regions.value) {
        // Tapping outside, "Cerrar" or any region choice all close the dialog through the same
        // flag.
        AlertDialog(
            onDismissRequest = { regions.value = false },
            title = { Text("Elige tus regiones") },
            text = { coursesScreenBody(vm, regions) },
            confirmButton = { TextButton(onClick = { regions.value = false }) { Text("Cerrar") } },
        )
    }
}

@Composable
private fun coursesScreenBody(vm: PlayerState, showRegions: MutableState<Boolean>) {
    // The list is capped at 420dp and scrolls inside the dialog when there are many regions.
    Column(
        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every choice, this one included, sets showRegions to false after setting the region.
        // The region currently selected is drawn in green, and the others in ink.
        TextButton(onClick = { vm.region = ""; showRegions.value = false }, content = { Text("Todas", color = if (vm.region.isBlank()) green else ink) })
        // Blank regions get no button, and each distinct region appears once, in natural string
        // order.
        vm.cards.map { it.region }.filter { it.isNotBlank() }.distinct().sorted().forEach { region ->
            TextButton(onClick = { vm.region = region; showRegions.value = false }) {
                Text(region, color = if (vm.region == region) green else ink)
            }
        }
    }
}

// Ficha de un campo: foto, comunidad, "Mis campos" y las dos formas de abrirlo en el mapa.
@Composable
fun CourseDetailScreen(course: CourseCard, vm: PlayerState, back: () -> Unit) {
    // System back runs the same lambda as the on-screen back button, so both clear the selected
    // course.
    BackHandler(onBack = back)
    val saved = course.id in vm.favorites
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = back) { Text("\u2190 Campos", color = forest, fontWeight = FontWeight.Bold) }
        // Tapping the tile here opens the course map through vm.open, unlike the list, where it
        // opens this screen.
        CourseTile(course, vm.repo) { vm.open(course) }
        // Blank parts are dropped, and a province equal to the region shows once: "Madrid" and
        // "Madrid" give "Madrid".
        Heading(course.name, listOf(course.region, course.province).filter { it.isNotBlank() }.distinct().joinToString(" \u00b7 "))
        if (saved) Text("\u2605 Guardado en \"Mis campos\"", color = green, fontWeight = FontWeight.Bold)
        Text("T\u00edtulo informativo extra\u00eddo de datos internos del campo. No certifica h\u00e1ndicap.", color = muted, fontSize = 12.sp)
        Info(vm.message)
        // Both buttons call vm.open for this course; only the second passes book = true.
        Primary("Abrir el mapa") { vm.open(course) }
        OutlinedButton(onClick = { vm.open(course, book = true) }, modifier = Modifier.fillMaxWidth()) { Text("Libro del campo") }
        // saved was read before the toggle, so the label describes the action about to happen.
        // Clicking also closes the detail.
        TextButton(onClick = { vm.toggleFavorite(course.id); back() }) {
            Text(if (saved) "Quitar de Mis campos" else "Guardar como Mis campos")
        }
    }
}
