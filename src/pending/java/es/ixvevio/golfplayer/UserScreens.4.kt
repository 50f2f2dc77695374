package es.ixvevio.golfplayer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// Pantalla de campos: busca, filtra y ordena las tarjetas de campo y dibuja el
// buscador, los filtros de región y cercanía, la lista y los diálogos.
@Composable
fun CoursesScreen(vm: PlayerState) {
    val selected = remember { mutableStateOf<CourseCard?>(null) }
    val context = LocalContext.current
    var showRegions by remember { mutableStateOf(false) }
    // If either location permission is granted, "Cerca de mí" turns on. If both are denied, it
    // stays off and nothing is shown to the user.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) vm.near = true
    }

    // Búsqueda + regiones selectivas + orden: por cercanía si "Cerca de mí" está
    // activo y hay posición; si no, por relevancia de la búsqueda y nombre.
    val scored = vm.cards.mapNotNull { c -> CourseSearch.score(c.name, vm.search)?.let { c to it } }
    // Cards for which CourseSearch.score returned null have already been dropped. A blank region
    // means no region filter, which matches the "" set by "Todas las regiones".
    val inRegions = scored.filter { vm.region.isBlank() || it.first.region == vm.region }
    // Sorting by distance needs both the toggle and a known position. If the toggle is on but
    // there is no position yet, the list falls back to score-then-name order.
    val ordered = if (vm.near && vm.position != null) {
        // The keys are compared in order: distance ascending, then score ascending, then name.
        // Position is read again inside the lambda because it is a property on vm and cannot be
        // smart-cast.
        inRegions.sortedWith(compareBy({ vm.position?.let { p -> distanceMeters(p, it.first) } }, { it.second }, { it.first.name }))
    } else {
        inRegions.sortedWith(compareBy({ it.second }, { it.first.name }))
    }
    // Scores are only used for ordering, so they are dropped here and only the cards are passed
    // on.
    val filtered = ordered.map { it.first }

    Column(
        Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(paper)
                .padding(horizontal = 22.dp)
                .padding(top = 18.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank profile name falls back to "golfista".
            Eyebrow("Hola, ${vm.profile.name.ifBlank { "golfista" }}")
            Text("Encuentra tu campo", color = ink, fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = vm.search,
                onValueChange = { v -> vm.search = v },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                placeholder = { Text("Buscar campo…") },
                trailingIcon = {
                    if (vm.search.isNotEmpty()) {
                        // The clear button appears only when there is text to clear.
                        TextButton(onClick = { vm.search = "" }) { Text("✕") }
                    }
                },
                singleLine = true,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = { showRegions = !showRegions },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    // Texto auto-ajustable y centrado en tres líneas: "Regiones",
                    // la región elegida con el número de regiones, y la lista.
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val msm = vm.region.ifBlank { "Todas" }
                        AutoSizeText(
                            "Regiones",
                            color = ink,
                            maxFontSize = 14.sp,
                            minFontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                        )
                        // Shows "cargando…" until regions arrive. After that it shows the chosen
                        // region or "Todas", then the number of regions, for example "Todas  17".
                        val midText =
                            if (vm.regions.isEmpty()) "cargando…" else "$msm  ${vm.regions.size}"
                        AutoSizeText(
                            midText,
                            color = green,
                            maxFontSize = 14.sp,
                            minFontSize = 8.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                        )
                        // The third line is left out while the region list is empty, so it does
                        // not show an empty line.
                        if (vm.regions.isNotEmpty()) {
                            AutoSizeText(
                                vm.regions.joinToString(" · "),
                                color = muted,
                                maxFontSize = 14.sp,
                                minFontSize = 8.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // The chip is disabled while locating. In the label below, the locating state
                // takes priority over the on/off state.
                FilterChip(
                    selected = vm.near,
                    enabled = !vm.locating,
                    onClick = {
                        if (vm.near) {
                            // Turning the filter off never needs a permission check.
                            vm.near = false
                        } else {
                            // Coarse permission is enough to turn the filter on directly.
                            // Otherwise both permissions are requested, and the launcher callback
                            // turns it on if either is granted.
                            val has = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ) == PackageManager.PERMISSION_GRANTED
                            if (has) {
                                vm.near = true
                            } else {
                                // Sin permiso: se pide y el resultado activa "Cerca de mí".
                                permission.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    )
                                )
                            }
                        }
                    },
                    label = {
                        Text(
                            when {
                                vm.locating -> "⏳ Localizando"
                                vm.near -> "📍 Cerca de mí"
                                else -> "📍 Cerca"
                            }
                        )
                    },
                )
            }
        }

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Keying rows by id keeps each row's state attached to its card when the order
            // changes. Ids must be unique, because Compose rejects duplicate keys in a lazy list.
            items(filtered, key = { it.id }) { c ->
                val isFav = vm.prefs.isFavorite(c.id)
                // Setting selected opens the detail dialog below. Clearing it back to null closes
                // the dialog.
                GolfCard(onClick = { selected.value = c }, modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(3.dp))
                            // Distance is shown whenever a position is known, even when "Cerca de
                            // mí" is off.
                            val dist = vm.position?.let { formatDistance(distanceMeters(it, c)) }
                            Text(
                                if (dist != null) c.region + "  ·  " + dist else c.region,
                                color = muted,
                                fontSize = 13.sp,
                            )
                        }
                        OutlinedButton(
                            onClick = { vm.toggleFavorite(c.id) },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = if (isFav) green else muted),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                        ) { Text(if (isFav) "★ Guardado" else "☆ Guardar") }
                    }
                }
            }
        }
    }

    // Detalle al pulsar una tarjeta (nombre, provincia y estado de guardado).
    selected.value?.let { c ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text(c.name) },
            text = {
                val isFav = vm.prefs.isFavorite(c.id)
                Column {
                    Text(c.region)
                    if (isFav) Text("★ Guardado en \"Mis campos\"", color = green, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text("Título informativo extraído de datos internos del campo. No certifica hándicap.", color = muted)
                    // isFav was read before the toggle, so the label describes the action about to
                    // happen. Clicking also switches to the courses tab and closes the dialog.
                    TextButton(onClick = {
                        vm.toggleFavorite(c.id)
                        vm.tab = Tab.COURSES
                        selected.value = null
                    }) { Text(if (isFav) "Quitar de Mis campos" else "Guardar como Mis campos") }
                }
            },
            confirmButton = { TextButton(onClick = { selected.value = null }) { Text("Cerrar") } },
        )
    }

    // Selector de regiones (filtro de ámbito) con un botón por comunidad + Todas.
    if (showRegions) {
        AlertDialog(
            onDismissRequest = { showRegions = false },
            title = { Text("Elige tus regiones") },
            text = {
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // An empty string is the "all regions" value that the filter checks with
                    // isBlank.
                    TextButton(onClick = { vm.region = ""; showRegions = false }) {
                        Text("Todas las regiones", fontWeight = FontWeight.Bold, color = if (vm.region.isBlank()) green else ink)
                    }
                    vm.regions.forEach { r ->
                        TextButton(onClick = { vm.region = r; showRegions = false }) {
                            // The region currently selected is drawn in green, and the others in
                            // ink.
                            Text(r, fontWeight = FontWeight.Bold, color = if (vm.region == r) green else ink)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showRegions = false }) { Text("Cerrar") } },
        )
    }
}
