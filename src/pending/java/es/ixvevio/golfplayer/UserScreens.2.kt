package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SetupScreen(vm: PlayerState) {
    val p = vm.profile
    // Palo activo para vincular el GolfBag Tag.
    var tagClubId by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.backSetup() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Each edit rebuilds the whole profile with copy and hands it to vm.update. take(n)
            // caps the length, so pasting 75 characters into the name keeps only the first 60.
            OutlinedTextField(value = p.name, onValueChange = { vm.update(p.copy(name = it.take(60))) })
            // Handicap is capped at 6 characters but remains free text, with no numeric parsing
            // here.
            OutlinedTextField(value = p.handicap, onValueChange = { vm.update(p.copy(handicap = it.take(6))) })
            // Phone, email, home course and license are stored exactly as typed, with no length
            // cap.
            OutlinedTextField(value = p.phone, onValueChange = { vm.update(p.copy(phone = it)) })
            OutlinedTextField(value = p.email, onValueChange = { vm.update(p.copy(email = it)) })
            OutlinedTextField(value = p.homeCourse, onValueChange = { vm.update(p.copy(homeCourse = it)) })
            OutlinedTextField(value = p.license, onValueChange = { vm.update(p.copy(license = it)) })
            OutlinedTextField(value = p.nickname, onValueChange = { vm.update(p.copy(nickname = it.take(40))) })

            Row {
                for (club in clubCatalog) {
                    val kind = club.kind
                    // Selection is matched by id only, so any bag club sharing a catalog id also
                    // shows as picked, and removing it drops every entry with that id.
                    val picked = p.clubs.any { it.id == club.id }
                    // Tocar un palo del catálogo lo quita de la bolsa si ya está, o lo añade.
                    Card(onClick = {
                        vm.update(
                            p.copy(
                                clubs = if (picked) p.clubs.filter { it.id != club.id } else p.clubs + club
                            )
                        )
                    }) {
                        Column(
                            Modifier.padding(horizontal = 3.dp, vertical = 13.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            ClubDrawing(kind, Forest, Modifier.size(45.dp))
                            Spacer(Modifier.height(6.dp))
                            Text(
                                club.name,
                                fontSize = 12.sp,
                                fontWeight = if (picked) FontWeight.Bold else FontWeight.Normal,
                            )
                            Text(if (picked) "\u2713" else "+", color = Forest, fontSize = 15.sp)
                        }
                    }
                }
            }

            // Custom clubs are always appended, without the picked toggle the catalog cards use.
            CustomClubForm(onAdd = { club -> vm.update(p.copy(clubs = p.clubs + club)) })

            // There is one editor per club, in bag order, and editors follow the bag as clubs are
            // added or removed.
            for (club in p.clubs) {
                // onChange reads vm.profile when it runs, not the p captured during composition.
                ClubEditor(
                    club = club,
                    onTag = { tagClubId = club.id },
                    // Sustituye el palo editado (mismo id) en la bolsa actual.
                    onChange = { new ->
                        vm.update(vm.profile.copy(clubs = vm.profile.clubs.map { if (it.id == new.id) new else it }))
                    },
                )
            }
        }
    }
}
