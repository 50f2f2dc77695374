/*
 * Shows the friends area, driven by the vm.friends controller. It refreshes whenever the session
 * id changes. With no signed-in session it only shows a message. Otherwise it shows, in order: any
 * pending invitation, the controller's message, the public-profile editor, then search, friends
 * and blocks, and the invitation link, which all need a public alias. Every person row gets its
 * buttons from friendActions, and each tap goes through friends.change with the action key.
 * Buttons that call the controller are disabled while friends.busy is true.
 */
package es.ixvevio.golfplayer

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Amigos: public alias, search, requests, friends, blocks and invitation links. */
@Composable
fun FriendsScreen(vm: PlayerState) {
    val friends = vm.friends
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Eyebrow("Tu círculo")
        Heading("Amigos", "Conecta con quien juegas por su alias.")
        // Keyed on the session id like the profile card; without a session the controller answers
        // with the sign-in message itself.
        LaunchedEffect(vm.repo.session?.id) { friends.refresh() }
        // A guest, or anyone without a session, sees the controller's message or the sign-in text,
        // and the return skips everything below, including the invitation preview effect.
        if (vm.guest || vm.repo.session == null) {
            Info(friends.message.ifBlank { "Inicia sesión para conectar con tus amigos." })
            return@Column
        }
        // A pending invitation is previewed once the state has loaded, and again for each new link.
        LaunchedEffect(friends.pendingToken, friends.loaded) { if (friends.loaded) friends.preview() }
        // The banner appears as soon as a token is pending, before the preview arrives. Until
        // friends.invitation is filled in, it shows the generic text and only offers to discard.
        friends.pendingToken?.let {
            Surface(shape = RoundedCornerShape(18.dp), color = Forest) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(friends.invitation?.let { "@${it.alias} · ${it.name} te invita a ser amigos." }
                        ?: "Tienes una invitación pendiente.", color = Color.White)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (friends.invitation != null)
                            // Accepting needs the previewed invitation and is blocked while a
                            // request is in flight. Discarding has no busy check.
                            OutlinedButton({ friends.accept() }, enabled = !friends.busy) { Text("Aceptar invitación", color = Lime) }
                        TextButton({ friends.dismissInvitation() }) { Text("Descartar", color = Lime) }
                    }
                }
            }
        }
        Info(friends.message)
        // Until the first refresh has loaded, nothing below the message is composed.
        if (!friends.loaded) return@Column
        OutlinedButton({ openEditProfile(vm) }, Modifier.fillMaxWidth()) { publicProfileLabel(vm) }
        // The editor stays open while friends.editProfile is true. Its own Cancel button clears
        // that flag.
        if (friends.editProfile) AliasEditor(vm)
        // Search, requests and links need a public alias first.
        val me = friends.me ?: return@Column

        // This query is remembered after the early returns above, so when me turns null it leaves
        // composition and the typed text is lost.
        var query by remember { mutableStateOf("") }
        Field(query, { query = it }, "Alias o correo")
        // The raw query goes to the controller unchanged. The hint says it can be an alias or an
        // email.
        Primary("Buscar jugadores", !friends.busy) { friends.search(query) }
        // Search results use the same row as friends, so their buttons also follow each person's
        // status.
        friends.results.forEach { PersonRow(it, vm) }

        Text("Tus amigos", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // This empty text checks only friends.people, not blocked players or search results.
        if (friends.people.isEmpty()) Text("Todavía no tienes amigos ni solicitudes.", color = Muted, fontSize = 13.sp)
        friends.people.forEach { PersonRow(it, vm) }
        if (friends.blocked.isNotEmpty()) {
            Text("Bloqueados", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            friends.blocked.forEach { PersonRow(it, vm) }
        }

        Text("Invitar con un enlace", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both link actions go through the controller's generic action with a fixed key. Their
            // result is expected to show through shareLink and the message.
            OutlinedButton({ friends.action("invite_create") }, Modifier.weight(1f), enabled = !friends.busy) { Text("Crear enlace") }
            OutlinedButton({ friends.action("invite_revoke") }, Modifier.weight(1f), enabled = !friends.busy) { Text("Anular enlace") }
        }
        // The link and its share button appear only while the controller holds a link.
        friends.shareLink?.let { link ->
            Text(link, color = Forest, fontSize = 13.sp)
            Primary("Compartir enlace") {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "@${me.alias} te invita a Golf Atlas: $link")
                // The chooser is started and friends.shared() runs straight after startActivity
                // returns, not when the user picks a target or finishes sending.
                context.startActivity(Intent.createChooser(send, "Invitar a un amigo"))
                friends.shared()
            }
        }
    }
}

/**
 * Edits the public alias and display name. Fields start from the current public profile, and the
 * name falls back to the player's profile name.
 */
@Composable
private fun AliasEditor(vm: PlayerState) {
    val friends = vm.friends
    // These remember calls have no keys, so they take their starting values when the editor first
    // appears. A later change to friends.me does not overwrite what is typed.
    var alias by remember { mutableStateOf(friends.me?.alias.orEmpty()) }
    var name by remember { mutableStateOf(friends.me?.name ?: vm.profile.name) }
    var note by remember { mutableStateOf("") }
    Field(alias, { alias = it }, "Alias público (@)")
    Field(name, { name = it }, "Nombre visible")
    Info(note)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The message is worked out first, and saving happens only when the alias passed, so an
        // invalid alias never reaches friends.save.
        OutlinedButton({
            // The alias is checked here with the server's own rule before anything is sent.
            note = if (FriendLinks.validAlias(alias)) "" else "El alias debe tener de 3 a 24 letras, números o guiones bajos."
            if (note.isEmpty()) friends.save(alias, name)
        }, enabled = !friends.busy) { Text("Guardar alias") }
        // Closing the editor drops it from composition, which discards the typed alias, name and
        // note.
        TextButton({ friends.editProfile = false }) { Text("Cancelar") }
    }
}

/**
 * The actions offered for a person, as (action, label): they follow the status and, for a pending
 * request, who sent it.
 */
internal fun friendActions(person: FriendPerson): List<Pair<String, String>> = when (person.status) {
    "friend" -> listOf("remove" to "Eliminar", "block" to "Bloquear")
    "pending" -> if (person.outgoing) listOf("cancel" to "Cancelar solicitud")
        else listOf("accept" to "Aceptar", "decline" to "Rechazar", "block" to "Bloquear")
    "blocked" -> listOf("unblock" to "Desbloquear")
    else -> listOf("request" to "Enviar solicitud", "block" to "Bloquear")
}

/**
 * One card per person: alias and name, a status line and a button for each action. The status
 * strings match those in friendActions, so the label and the buttons agree.
 */
@Composable
private fun PersonRow(person: FriendPerson, vm: PlayerState) {
    // Any status other than the three known ones, as for a player found by search, reads
    // "Jugador". Such a player gets the request and block actions.
    val status = when (person.status) {
        "friend" -> "Amigo"
        "pending" -> if (person.outgoing) "Solicitud enviada" else "Quiere ser tu amigo"
        "blocked" -> "Bloqueado"
        else -> "Jugador"
    }
    Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("@${person.alias} · ${person.name}", color = Forest, fontWeight = FontWeight.SemiBold)
            Text(status, color = Muted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each (action, label) pair becomes a button that passes the action key and the
                // person to the controller. Every button is disabled while busy.
                friendActions(person).forEach { (action, label) ->
                    OutlinedButton({ vm.friends.change(action, person) }, enabled = !vm.friends.busy) { Text(label, fontSize = 12.sp) }
                }
            }
        }
    }
}
