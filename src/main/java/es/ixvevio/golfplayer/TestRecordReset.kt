package es.ixvevio.golfplayer

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object TestRecordReset {
    data class Entry(val file: File, val shots: Int, val rounds: Int)

    fun entries(context: Context, owner: String, simulated: Boolean): List<Entry> {
        val expectedSource = if (simulated) "simulated" else "gps"
        return File(context.filesDir, if (simulated) "simulations" else "gps-rounds")
            .listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.json")) }
            .mapNotNull { file ->
                val json = try {
                    JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
                } catch (e: Exception) {
                    // Unreadable or invalid files are skipped, so clear() never deletes them.
                    return@mapNotNull null
                }
                val id = json.optString("courseId")
                if (id.isEmpty()) return@mapNotNull null
                // El nombre del archivo es el SHA-256 de "propietario:campo".
                val expectedName = MessageDigest.getInstance("SHA-256")
                    .digest("$owner:$id".toByteArray())
                    .joinToString("") { "%02x".format(it) } + ".json"
                // Only files named for this owner and course are kept. A record without "source"
                // counts as simulated.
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
            AtomicFile(File(entry.file.path + ".before-rounds")).delete()
            // Throws on the first entry that survives. Earlier entries are already gone by then,
            // and no count is returned.
            check(!entry.file.exists() && !File(entry.file.path + ".bak").exists()) {
                "No se pudieron borrar todos los registros. Revisa el listado y vuelve a intentarlo."
            }
        }
        // Reached only when every selected file was removed. It counts shots, not rounds.
        return selected.sumOf { it.shots }
    }
}
