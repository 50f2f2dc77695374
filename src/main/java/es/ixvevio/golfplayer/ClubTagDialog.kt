/*
 * These Compose dialogs read an NFC tag's identifier so it can be linked to a club, or so the club
 * already linked to it can be found. ClubTagDialog has three views: waiting for a tag, a tag has
 * been read, and confirming removal. It passes the chosen tag and whether another club loses it to
 * assign. ClubTagReader matches a read tag against the bag's clubs. Both use BindClubTagReader,
 * which keeps reader mode on only while reading is wanted, the screen is resumed and the adapter
 * is on, and turns it off after the first usable tag.
 */
package es.ixvevio.golfplayer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ClubTagDialog(
    club: Club,
    clubs: List<Club>,
    close: () -> Unit,
    assign: (String?, Boolean) -> Unit
) {
    val context = LocalContext.current
    // Keyed on club.id, so opening the dialog for a different club drops any tag read for the
    // previous one.
    var tag by remember(club.id) { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Preparando lector…") }
    var reverseAvailable by remember { mutableStateOf(false) }

    // Finds another club that already holds the read tag. The dialog's own club is excluded, so
    // re-reading its current tag gives "Asignar" rather than "Reasignar".
    val other = tag?.let { found -> clubs.firstOrNull { it.id != club.id && it.nfcTagId == found } }

    // Reading stops once a tag is held or removal is being confirmed. That changes the effect's
    // key and turns reader mode off. "Leer otra etiqueta" clears tag, which turns it back on.
    BindClubTagReader(
        reading = tag == null && !removing,
        status = { message, available ->
            status = message
            reverseAvailable = available
        },
        found = { id -> tag = id }
    )

    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            when {
                removing -> {
                    // A null tag means the club loses its association. The false means no other
                    // club is affected.
                    TextButton(onClick = { assign(null, false) }) { Text("Quitar") }
                }

                tag != null -> {
                    // If club B already holds the tag, this calls assign(tag, true) and the button
                    // reads "Reasignar".
                    Button(onClick = { assign(tag, other != null) }) {
                        Text(if (other != null) "Reasignar" else "Asignar")
                    }
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (removing) removing = false else close()
                }
            ) { Text("Cancelar") }
        },
        title = { Text(if (removing) "Quitar etiqueta" else "NFC · ${club.name}") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                when {
                    removing -> {
                        // This is the removal confirmation. Cancelar here returns to the reading
                        // view instead of closing the dialog.
                        Text("Se quitará la asociación con ${club.name}. La etiqueta y los golpes registrados se conservarán.")
                    }

                    tag != null -> {
                        // Only the last six characters are shown. The !! is needed because a
                        // delegated var cannot be smart-cast after the null check.
                        Text("Etiqueta leída · …${tag!!.takeLast(6)}")
                        Text(
                            if (other == null) {
                                "Se asignará a ${club.name}."
                            } else {
                                "Ya está asignada a ${other.name}. Si la reasignas, pasará a ${club.name}."
                            }
                        )
                        TextButton(onClick = { tag = null }) { Text("Leer otra etiqueta") }
                    }

                    else -> {
                        club.nfcTagId?.let { current ->
                            Text(
                                "Actual · …${current.takeLast(6)}",
                                color = muted,
                                fontSize = 13.sp
                            )
                        }
                        Text(status)
                        // The reader reports true only when the adapter is off or reader mode
                        // failed to start, so this settings shortcut appears only then.
                        if (reverseAvailable) {
                            OutlinedButton(
                                onClick = {
                                    runCatching {
                                        // If no activity can handle the NFC settings intent, the
                                        // failure is caught and a manual instruction replaces the
                                        // status.
                                        context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                                    }.onFailure {
                                        status = "Abre los ajustes del teléfono y activa NFC."
                                    }
                                }
                            ) { Text("Activar NFC") }
                        }
                        Text(
                            "Acerca la etiqueta al lector NFC del móvil. Solo la asociamos a este palo; no hace falta escribir en ella. Usa una etiqueta con identificador fijo.",
                            color = muted,
                            fontSize = 13.sp
                        )
                        // Removal is offered only when the club already has a tag.
                        if (club.nfcTagId != null) {
                            TextButton(onClick = { removing = true }) { Text("Quitar etiqueta") }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Walks the chain of ContextWrapper bases until it reaches an Activity, which reader mode needs. A
 * wrapper whose base is itself ends the walk with null instead of recursing forever. Any other
 * context yields null.
 */
private fun nfcActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> if (context.baseContext !== context) {
        nfcActivity(context.baseContext)
    } else {
        null
    }

    else -> null
}
@Composable
private fun BindClubTagReader(
    reading: Boolean,
    status: (String, Boolean) -> Unit,
    found: (String) -> Unit
) {
    val context = LocalContext.current
    val activity = remember(context) { nfcActivity(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lets the long-lived effect call the latest callbacks without restarting it each time the
    // caller recomposes.
    val reportStatus by rememberUpdatedState(status)
    val reportTag by rememberUpdatedState(found)

    // A change in reading restarts the effect. The old run's onDispose turns reader mode off
    // before the new run decides again.
    DisposableEffect(activity, lifecycleOwner, reading) {
        val adapter = activity?.let { NfcAdapter.getDefaultAdapter(it) }
        // enabled records whether this run turned reader mode on. disposed and completed stop late
        // events from turning it back on.
        var enabled = false
        var disposed = false
        var completed = false

        // Idempotent. Errors from disabling, for example on an activity that is going away, are
        // swallowed.
        fun disable() {
            if (enabled) {
                enabled = false
                runCatching { adapter?.disableReaderMode(activity) }
            }
        }

        // Turns reader mode on or off to match the dialog, lifecycle and adapter state.
        fun enable() {
            if (disposed) return
            // Reading also requires that no tag has been taken yet and that the lifecycle is
            // resumed, so pausing turns reader mode off and resuming turns it on again.
            val canRead = reading &&
                !completed &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

            if (!canRead) {
                disable()
                return
            }

            when {
                // With no adapter or no activity, false hides the settings button, since settings
                // cannot help.
                adapter == null || activity == null -> {
                    reportStatus("Este dispositivo no tiene lector NFC. Podrás asignar las etiquetas en un móvil con NFC.", false)
                }

                !adapter.isEnabled -> {
                    disable()
                    reportStatus("El NFC del teléfono está desactivado.", true)
                }

                // Repeated lifecycle or broadcast events leave an active reader untouched.
                enabled -> Unit

                else -> {
                    try {
                        adapter.enableReaderMode(
                            activity,
                            NfcAdapter.ReaderCallback { tag ->
                                val id = ClubTags.fromBytes(tag.id)
                                // The callback may arrive off the main thread, so state is read
                                // and changed only inside the posted block.
                                activity.runOnUiThread {
                                    // Checked again because the effect may have been disposed, or
                                    // the screen paused, between the tag touch and this block
                                    // running.
                                    val stillActive = !disposed && enabled &&
                                        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                                    if (!stillActive) return@runOnUiThread
                                    if (id == null) {
                                        reportStatus("Esta etiqueta no tiene un identificador utilizable. Prueba otra etiqueta.", false)
                                    } else {
                                        // Set before disable so that later lifecycle or adapter
                                        // events cannot turn the reader back on.
                                        completed = true
                                        disable()
                                        reportTag(id)
                                    }
                                }
                            },
                            NfcAdapter.FLAG_READER_NFC_A or
                                NfcAdapter.FLAG_READER_NFC_B or
                                NfcAdapter.FLAG_READER_NFC_F or
                                NfcAdapter.FLAG_READER_NFC_V or
                                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                            null
                        )
                        // Set only after enableReaderMode returns, so a throw leaves enabled false
                        // and disable does nothing.
                        enabled = true
                        reportStatus("Listo para leer la etiqueta de tu palo.", false)
                    } catch (e: Exception) {
                        disable()
                        reportStatus("No se pudo iniciar el lector NFC. Revisa los ajustes y vuelve a abrir la asignación.", true)
                    }
                }
            }
        }

        // Every lifecycle event simply re-runs enable, which works out the right state itself.
        val lifecycleObserver = LifecycleEventObserver { _, _ -> enable() }
        // Adapter on/off broadcasts re-run enable, so switching NFC on in settings starts reading
        // without reopening the dialog.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) = enable()
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        enable()

        onDispose {
            // Set first so that any block already posted from the reader callback sees the effect
            // as gone.
            disposed = true
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            context.unregisterReceiver(receiver)
            disable()
        }
    }
}

/**
 * The map's NFC control: reads a club's tag as the assignment above does and hands over the club
 * of the bag that carries it.
 */
@Composable
fun ClubTagReader(clubs: List<Club>, close: () -> Unit, found: (Club) -> Unit) {
    var status by remember { mutableStateOf("Preparando lector…") }
    // Each unknown tag starts the reader again, since it stops after any tag it reads.
    var unknown by remember { mutableIntStateOf(0) }
    // Changing unknown disposes this binding and creates a fresh one with completed false. For
    // example, an unknown tag moves unknown from 0 to 1, and reading starts again.
    key(unknown) {
        BindClubTagReader(reading = true, status = { message, _ -> status = message }) { id ->
            val club = clubs.firstOrNull { ClubTags.normalize(it.nfcTagId) == id }
            if (club != null) found(club) else unknown++
        }
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Cancelar") } },
        title = { Text("NFC · elegir palo") },
        text = { Text(if (unknown > 0) "Esta etiqueta no está asignada a ningún palo de tu bolsa.\n$status" else status) }
    )
}
