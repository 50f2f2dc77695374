/*
 * Lists and deletes the stored round records of one owner, either simulated or GPS, and offers a
 * confirmation dialog for the deletion. entries scans the folder for the chosen kind, keeps only
 * files that belong to the owner and have the right source, and counts their shots and rounds.
 * clear deletes exactly what entries returns. The composable keeps the requested kind in
 * pendingSimulation, shows the totals from entries, and calls clear only after re-checking the
 * course and owner. It reports either the result or the error message through notice.
 */
package es.ixvevio.golfplayer

import android.content.Context
import android.util.AtomicFile
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object TestRecordReset {
    data class Entry(val file: File, val shots: Int, val rounds: Int)

    /**
     * A missing folder gives an empty list, because listFiles returns null and orEmpty replaces
     * it. Files are skipped silently if they are unreadable, lack a courseId, are named for
     * another owner or course, or come from the other source.
     */
    fun entries(context: Context, owner: String, simulated: Boolean): List<Entry> {
        val expectedSource = if (simulated) "simulated" else "gps"
        return File(context.filesDir, if (simulated) "simulations" else "gps-rounds")
            .listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.json")) }
            .mapNotNull { file ->
                val json = try {
                    // Any read or parse failure drops this one file instead of failing the whole
                    // listing.
                    JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
                } catch (e: Exception) {
                    return@mapNotNull null
                }
                val id = json.optString("courseId")
                if (id.isEmpty()) return@mapNotNull null
                // El nombre del archivo es el SHA-256 de "propietario:campo".
                val expectedName = MessageDigest.getInstance("SHA-256")
                    .digest("$owner:$id".toByteArray())
                    .joinToString("") { "%02x".format(it) } + ".json"
                // A record with no source field counts as simulated, so in GPS mode it is skipped.
                // The name check ties each file to this owner: a record for another owner, or a
                // renamed copy, does not match.
                if (file.name != expectedName ||
                    json.optString("source", "simulated") != expectedSource
                ) return@mapNotNull null
                Entry(
                    file,
                    json.optJSONArray("shots")?.length() ?: 0,
                    json.optJSONArray("rounds")?.length() ?: 0
                )
            }
    }

    fun clear(context: Context, owner: String, simulated: Boolean): Int {
        val selected = entries(context, owner, simulated)
        selected.forEach { entry ->
            AtomicFile(entry.file).delete()
            // The companion ".before-rounds" file is removed together with the record.
            AtomicFile(File(entry.file.path + ".before-rounds")).delete()
            // Each entry is checked right after its own deletion. If the file or its ".bak" copy
            // remains, check throws and stops the loop. Entries already handled stay deleted, and
            // later ones are left untouched.
            check(!entry.file.exists() && !File(entry.file.path + ".bak").exists()) {
                "No se pudieron borrar todos los registros. Revisa el listado y vuelve a intentarlo."
            }
        }
        // The count is of shots, not of files or rounds, summed over the entries found before
        // deletion.
        return selected.sumOf { it.shots }
    }
}

@Composable
fun TestRecordResetControls(vm: PlayerState, notice: (String) -> Unit) {
    val ctx = LocalContext.current
    val owner = vm.repo.owner()
    // Null means no dialog is shown. True targets simulations and false targets GPS records, so
    // this one state chooses both the dialog text and the folder.
    var pendingSimulation by remember { mutableStateOf<Boolean?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("Herramientas de prueba · provisionales", color = muted, fontSize = 12.sp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { pendingSimulation = true }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(10.dp)) {
                Text("Borrar simulaciones", textAlign = TextAlign.Center)
            }
            OutlinedButton(onClick = { pendingSimulation = false }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(10.dp)) {
                Text("Borrar registros GPS", textAlign = TextAlign.Center)
            }
        }
    }
    // Copied into a local value so that the null check gives a plain Boolean inside the dialog.
    val simulation = pendingSimulation
    if (simulation != null) {
        // The totals are computed once per owner and kind while the dialog stays open. Files that
        // change meanwhile show up only when the dialog is opened again.
        val summaries = remember(owner, simulation) { TestRecordReset.entries(ctx, owner, simulation) }
        AlertDialog(
            onDismissRequest = { pendingSimulation = null },
            title = { Text(if (simulation) "¿Borrar simulaciones?" else "¿Borrar registros GPS reales?") },
            text = {
                val shots = summaries.sumOf { it.shots }
                val rounds = summaries.sumOf { it.rounds }
                Text("Se eliminarán de este móvil $shots golpes y $rounds partidas ${if (simulation) "simuladas" else "de GPS real"}, incluidos sus resultados y penalidades. Se reinicia también la partida preparada de este tipo.\n\nTu perfil, bolsa, mapas y registros ${if (simulation) "GPS reales" else "simulados"} se conservan. No se puede deshacer.")
            },
            confirmButton = { TextButton(onClick = {
                try {
                    // The owner is read again here and must equal the one captured at composition,
                    // and no course may be loaded. Any failure, including this check, closes the
                    // dialog and passes its message to notice.
                    check(vm.course == null && owner == vm.repo.owner()) { "Sal del campo antes de borrar registros." }
                    val removed = TestRecordReset.clear(ctx, owner, simulation)
                    pendingSimulation = null
                    notice("Eliminados $removed golpes ${if (simulation) "simulados" else "de GPS real"} de este móvil")
                } catch (error: Exception) { pendingSimulation = null; notice(error.message ?: "No se pudieron borrar los registros") }
            }) { Text("Borrar", color = bad) } },
            dismissButton = { TextButton(onClick = { pendingSimulation = null }) { Text("Cancelar") } },
        )
    }
}
