/*
 * Keeps the friends screen's Compose-observable state and updates it by sending named social
 * actions to the repository on an IO thread, then applying the JSON reply on the main thread. Each
 * request records the current epoch and the signed-in session id. A reply or error is applied only
 * if neither has changed, so bumping the epoch in clear() or receiveLink() discards work already
 * in flight. An incoming invitation token is saved in shared preferences until it is accepted or
 * dismissed. While busy is set, new actions are dropped.
 */
package es.ixvevio.golfplayer

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FriendsController(context: Context, private val repo: PlayerRepository) {
    private val prefs = context.getSharedPreferences("friend-invitation", Context.MODE_PRIVATE)
    /**
     * SupervisorJob stops one failing request from cancelling the scope, and Main.immediate keeps
     * every state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Bumped to make responses of earlier requests stale
    private var epoch = 0
    var me by mutableStateOf<FriendPerson?>(null); private set
    var people by mutableStateOf<List<FriendPerson>>(emptyList()); private set
    var blocked by mutableStateOf<List<FriendPerson>>(emptyList()); private set
    var results by mutableStateOf<List<FriendPerson>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var loaded by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    var invitation by mutableStateOf<FriendPerson?>(null); private set
    /**
     * Starts from the token saved by receiveLink, so a pending invitation survives restarts.
     */
    var pendingToken by mutableStateOf(prefs.getString("pending", null)); private set
    var shareLink by mutableStateOf<String?>(null); private set
    var editProfile by mutableStateOf(false)

    /**
     * A null array gives a length of 0, so the a!! inside the map is never reached.
     */
    private fun persons(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { FriendPerson.read(a!!.getJSONObject(it)) }
    /**
     * Returns true only when a token is found. It cancels running requests and clears busy so a
     * preview can start at once, then drops any earlier preview.
     */
    fun receiveLink(uri: String) = FriendLinks.token(uri)?.also {
        epoch++; scope.coroutineContext.cancelChildren(); busy = false
        pendingToken = it; invitation = null; prefs.edit().putString("pending", it).apply()
    } != null
    fun dismissInvitation() { pendingToken = null; invitation = null; prefs.edit().remove("pending").apply() }
    /**
     * Leaves pendingToken and its saved preference untouched, so an invitation outlives sign-out.
     */
    fun clear() { epoch++; scope.coroutineContext.cancelChildren(); me = null; people = emptyList(); blocked = emptyList(); results = emptyList(); loaded = false; message = ""; busy = false; shareLink = null; invitation = null; editProfile = false }
    fun close() = scope.cancel()
    fun shared() { shareLink = null }
    /**
     * Missing keys give a null me and empty lists. Search results are also cleared.
     */
    private fun state(j: JSONObject) { me = j.optJSONObject("me")?.let(FriendPerson::read); people = persons(j.optJSONArray("people")); blocked = persons(j.optJSONArray("blocked")); loaded = true; results = emptyList() }

    fun action(action: String, payload: JSONObject = JSONObject()) {
        // Calls made while a request runs are ignored, not queued.
        if (busy) return
        val owner = repo.session?.id
        if (owner == null) { message = "Inicia sesión para conectar con tus amigos."; return }
        // For example, a request starts at epoch 3 and clear() raises it to 4. The later reply
        // sees 3 != 4 and is discarded, and finally leaves busy as clear() set it.
        val generation = epoch
        busy = true; message = ""
        scope.launch {
            // Cancellation is rethrown so it never shows as an error message.
            try {
                val raw = withContext(Dispatchers.IO) { repo.social(action, payload) }
                // Any action not named here, including change(), is expected to return a full
                // state object.
                if (generation == epoch && repo.session?.id == owner) when (action) {
                    "search" -> { results = persons(JSONArray(raw)); if (results.isEmpty()) message = "No se han encontrado jugadores." }
                    "invite_preview" -> invitation = FriendPerson.read(JSONObject(raw))
                    "invite_create" -> { shareLink = FriendLinks.link(JSONObject(raw).getString("token")); message = "El enlace sirve para una persona y caduca en 7 días." }
                    else -> { state(JSONObject(raw)); if (action == "save_profile") editProfile = false; if (action == "invite_accept") { dismissInvitation(); message = "Ya sois amigos." }; if (action == "invite_revoke") message = "El enlace pendiente ha quedado anulado." }
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { if (generation == epoch && repo.session?.id == owner) message = error.message ?: "No se pudo conectar. Vuelve a intentarlo." } finally { if (generation == epoch) busy = false }
        }
    }
    fun refresh() = action("state")
    /**
     * The alias is normalised by FriendLinks.alias, and the name is trimmed.
     */
    fun save(alias: String, name: String) = action("save_profile", JSONObject().put("alias", FriendLinks.alias(alias)).put("name", name.trim()))
    fun search(query: String) = action("search", JSONObject().put("query", query.trim()))
    fun change(action: String, person: FriendPerson) = action(action, JSONObject().put("id", person.id))
    /**
     * Without a pending token, preview and accept do nothing.
     */
    fun preview() { pendingToken?.let { action("invite_preview", JSONObject().put("token", it)) } }
    fun accept() { pendingToken?.let { action("invite_accept", JSONObject().put("token", it)) } }
}
