package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID

// A button that opens a dialog for adding a custom club.
@Composable
fun CustomClubButton(add: (Club) -> Unit) {
    // This state lives outside the dialog, so Cancel keeps the typed name for the next opening.
    var open by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // Must match one of the ChoiceRow keys below.
    var kind by remember { mutableStateOf("wedge") }

    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Agregar palo especial")
    }

    if (open) {
        // Confirm stays disabled while the name is blank. The name is trimmed, and each club gets
        // a fresh UUID in its id, so two clubs with the same name stay distinct. After adding,
        // only the name is reset and the kind carries over.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = {
                        add(
                            Club(
                                id = "custom-${UUID.randomUUID()}",
                                name = name.trim(),
                                kind = kind,
                            )
                        )
                        open = false
                        name = ""
                    },
                ) { Text("Agregar") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Cancelar") } },
            title = { Text("Palo especial") },
            text = {
                Column(Modifier) {
                    Field(name, { name = it }, "Nombre \u00b7 por ejemplo, Wedge 58\u00b0")
                    // Each pair holds the stored kind first and the shown label second.
                    ChoiceRow(listOf("wood" to "Madera", "iron" to "Hierro", "wedge" to "Wedge"), kind) { kind = it }
                }
            },
        )
    }
}
