package es.ixvevio.golfplayer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// ── Pantalla principal: campos + fichas, o la ficha abierta ──────────
@Composable
fun CoursesScreen(vm: PlayerState) {
    val context = LocalContext.current
    var selectedCourse by remember { mutableStateOf<CourseCard?>(null) }
    val regions = remember { mutableStateOf(false) }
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
        matches.sortedWith(
            compareBy<Pair<CourseCard, Int>> { it.second }
                .thenBy { it.first.name }
        )
    }.map { it.first }

    Column(
        modifier = Modifier.fillMaxSize(),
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
                        TextButton(onClick = { vm.search = "" }) { Text("\u00d7") }
                    }
                }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { regions.value = true }) {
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
                            permission.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            )
                        } else {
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
                        CourseTile(course, vm.repo) { selectedCourse = course }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Distance is shown whenever a position is known, even when "Cerca de
                            // mí" is off.
                            val km = CourseSearch.km(course, vm.position)
                            Text(
                                if (km != null) course.region + "  \u00b7  " + "%.1f km".format(km) else course.region,
                                color = muted,
                                fontSize = 13.sp,
                                modifier = Modifier.weight(1f)
                            )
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
        AlertDialog(
            onDismissRequest = { regions.value = false },
            title = { Text("Elige tus regiones") },
            text = { coursesScreenBody(vm, regions) },
            confirmButton = { TextButton(onClick = { regions.value = false }) { Text("Cerrar") } },
        )
    }
}

@Composable
private fun coursesScreenBody(vm: PlayerState, regionsDelegate: MutableState<Boolean>) {
    Column(
        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every choice, this one included, sets regionsDelegate to false after setting the region.
        // The region currently selected is drawn in green, and the others in ink.
        TextButton(onClick = { vm.region = ""; regionsDelegate.value = false }, content = { Text("Todas", color = if (vm.region.isBlank()) green else ink) })
        // Blank regions get no button, and each distinct region appears once, in natural string
        // order.
        vm.cards.map { it.region }.filter { it.isNotBlank() }.distinct().sorted().forEach { region ->
            TextButton(onClick = { vm.region = region; regionsDelegate.value = false }) {
                Text(region, color = if (vm.region == region) green else ink)
            }
        }
    }
}

// Ficha de un campo: foto, comunidad, "Mis campos" y las dos formas de abrirlo en el mapa.
@Composable
fun CourseDetailScreen(course: CourseCard, vm: PlayerState, back: () -> Unit) {
    BackHandler(onBack = back)
    val saved = course.id in vm.favorites
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = back) { Text("\u2190 Campos", color = forest, fontWeight = FontWeight.Bold) }
        CourseTile(course, vm.repo) { vm.open(course) }
        Heading(course.name, listOf(course.region, course.province).filter { it.isNotBlank() }.distinct().joinToString(" \u00b7 "))
        if (saved) Text("\u2605 Guardado en \"Mis campos\"", color = green, fontWeight = FontWeight.Bold)
        Text("T\u00edtulo informativo extra\u00eddo de datos internos del campo. No certifica h\u00e1ndicap.", color = muted, fontSize = 12.sp)
        Info(vm.message)
        Primary("Abrir el mapa") { vm.open(course) }
        OutlinedButton(onClick = { vm.open(course, book = true) }, modifier = Modifier.fillMaxWidth()) { Text("Libro del campo") }
        // saved was read before the toggle, so the label describes the action about to happen.
        // Clicking also closes the detail.
        TextButton(onClick = { vm.toggleFavorite(course.id); back() }) {
            Text(if (saved) "Quitar de Mis campos" else "Guardar como Mis campos")
        }
    }
}
