/*
 * Shows a dialog that asks a player with a completed profile to set a rating category and a usual
 * tee, then passes both to the view model for saving. The dialog reads the screen, busy flag and
 * profile from the view model to decide whether to appear. It keeps its draft choices and a
 * "later" flag in saveable state keyed by the repository owner. The tee dropdown only reports the
 * chosen id through its callback, and the dialog holds the value and passes it back in.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PreferredTeeChoice(value: String, change: (String) -> Unit) {
    // Plain remember, so the menu closes again after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    // Resolves the incoming id to an option with a name and colour string, and parseColor throws
    // IllegalArgumentException if that string cannot be parsed.
    val option = TeePreference.option(value)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            TeeBall(Color(android.graphics.Color.parseColor(option.color)), Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            // The weight takes the free width, which pushes the arrow to the far end of the
            // button.
            Text(
                option.name,
                modifier = Modifier.weight(1f)
            )
            Text("▾")
        }
        // The height cap keeps a long option list from covering the screen.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
            },
            modifier = Modifier.heightIn(max = 280.dp)
        ) {
            // Picking an item reports its id and closes the menu, and the button shows the new
            // choice once the caller passes that id back as value.
            TeePreference.options.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            TeeBall(
                                Color(android.graphics.Color.parseColor(item.color)),
                                Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(item.name)
                        }
                    },
                    onClick = {
                        change(item.id)
                        expanded = false
                    }
                )
            }
        }
    }
}

@Composable
fun CompleteProfileDefaults(vm: PlayerState) {
    // Used as the key for every saveable state below, so a different owner starts with fresh
    // values.
    val owner = vm.repo.owner()
    var deferred by rememberSaveable(owner) {
        mutableStateOf(false)
    }
    val profile = vm.profile
    // All five conditions must hold, so for example a busy view model hides the dialog until it is
    // idle.
    val shouldShow = vm.screen == "home" &&
        !vm.busy &&
        profile.completed &&
        profile.needsGameDefaults() &&
        !deferred
    // Returning here skips the remaining state, so the drafts are dropped while hidden and are
    // rebuilt from the profile each time the dialog reappears.
    if (!shouldShow) return

    var category by rememberSaveable(owner) {
        mutableStateOf(profile.ratingCategory)
    }
    var tee by rememberSaveable(owner) {
        // Stores the resolved option's id, not the raw profile string.
        mutableStateOf(TeePreference.option(profile.preferredTee).id)
    }

    // Tapping outside and "Más tarde" only set deferred and save nothing, and the dialog stays
    // hidden until the owner changes or that state is lost.
    AlertDialog(
        onDismissRequest = { deferred = true },
        title = { Text("Completa tu perfil de juego") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Lo guardaremos para preparar tus próximas partidas.",
                    color = muted,
                    fontSize = 13.sp
                )
                Text("Sexo", fontWeight = FontWeight.SemiBold)
                // Each pair is the stored value and its label, and only the stored value reaches
                // the callback. Guardar stays disabled until the category is "men" or "women", so
                // a profile value outside these blocks saving until one is picked.
                ChoiceRow(
                    listOf("men" to "Hombre", "women" to "Mujer"),
                    category
                ) { category = it }
                Text("Barras habituales", fontWeight = FontWeight.SemiBold)
                PreferredTeeChoice(tee) { tee = it }
                Text(
                    "Podrás elegir otras antes de cada partida.",
                    color = muted,
                    fontSize = 12.sp
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { vm.saveGameDefaults(category, tee) },
                enabled = category == "men" || category == "women"
            ) { Text("Guardar") }
        },
        dismissButton = {
            TextButton(onClick = { deferred = true }) { Text("Más tarde") }
        }
    )
}
