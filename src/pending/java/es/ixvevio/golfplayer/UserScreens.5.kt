package es.ixvevio.golfplayer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// Declared elsewhere in this file:
//   fun fieldsButtonAction(vm: PlayerState)
//   @Composable fun LazyItemScope.locationNoteItem(vm: PlayerState)
//   @Composable fun LazyItemScope.messageItem(vm: PlayerState)
//   fun courseKey(course: CourseCard): Any

// ── Pantalla principal: campos + fichas, o la ficha abierta ──────────
@Composable
fun CoursesScreen(vm: PlayerState) {
    val context = LocalContext.current
    var selectedCourse by remember { mutableStateOf<CourseCard?>(null) }
    var regions by remember { mutableStateOf(false) }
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
        vm.courses,
        vm.region,
        vm.search,
        vm.near,
        vm.position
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
            OutlinedTextField(
                value = vm.search,
                onValueChange = { vm.search = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                trailingIcon = {
                    if (vm.search.isNotEmpty()) {
                        TextButton(onClick = { vm.search = "" }) { Text("\u00d7") }
                    }
                }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { regions = true }) {
                    Text(vm.region.ifBlank { "Comunidad \u25be" }, fontSize = 11.sp, maxLines = 1)
                }
                FilterChip(
                    selected = vm.near,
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
                        TextButton(onClick = { fieldsButtonAction(vm) }) { Text("Actualizar") }
                    }
                }

                if (vm.locationNote.isNotBlank()) item { locationNoteItem(vm) }
                if (vm.message.isNotBlank()) item { messageItem(vm) }

                // The empty card appears below the header and any notes, which are still shown.
                if (filtered.isEmpty()) {
                    item { NoCoursesCard() }
                }

                // Keys let rows keep their state when the order changes. LazyColumn rejects
                // duplicate keys, so courseKey must be unique within the list.
                items(filtered, key = { courseKey(it) }) { course ->
                    CourseCard(course = course, distanceKm = CourseSearch.km(course, vm.position), open = { selectedCourse = course })
                }
            }
        }
    }
}
