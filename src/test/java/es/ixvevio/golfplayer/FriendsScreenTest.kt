/*
 * Robolectric UI tests of the Amigos tab against the test backend. Each test registers one or two
 * accounts through PlayerRepository, drives MainActivity, and checks both the screen text and what
 * the social calls report for the other account. The account made last holds the session the
 * activity opens with. The one made first acts as the remote party, whose repository calls social
 * directly to send requests, create invites or preview tokens. Links reach the app in one of two
 * ways: as a VIEW intent that starts the activity, or through the controller's newIntent into the
 * running one.
 */
package es.ixvevio.golfplayer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FriendsScreenTest : ShellTest() {
    // An account with a finished profile and, when given, a public alias. The last one made is the
    // one the app opens with.
    private fun account(email: String, name: String, alias: String? = null) = PlayerRepository(app).apply {
        // signup = true registers the account; the profile is then saved for that new session.
        authenticate(email, "hierro7largo", signup = true)
        saveProfile(Profile(name = name, completed = true, ratingCategory = "women", preferredTee = "yellow"))
        // Saving the alias through the social call makes this account findable by alias in search.
        if (alias != null) social("save_profile", JSONObject().put("alias", alias).put("name", name))
    }

    // Started as a link from another app starts it; the controller takes later links.
    private var activity: ActivityController<MainActivity>? = null
    /**
     * A non-null link turns the start intent into ACTION_VIEW with that URI, as when another app
     * opens it. The controller is kept in activity so closeOpened can tear it down after the test.
     */
    private fun open(link: String? = null): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) } }).setup().also { activity = it }
    /**
     * Only activities started with open are torn down here; those started by launch are not
     * tracked in activity.
     */
    @After fun closeOpened() { activity?.pause()?.stop()?.destroy() }
    /**
     * Each person becomes "alias:status:outgoing", so a whole list is checked with one
     * assertEquals.
     */
    private fun PlayerRepository.people() = JSONObject(social("state", JSONObject())).getJSONArray("people").let { a ->
        (0 until a.length()).map { FriendPerson.read(a.getJSONObject(it)).let { p -> "${p.alias}:${p.status}:${p.outgoing}" } }
    }
    /**
     * Creates an invite for this account and returns only its token.
     */
    private fun PlayerRepository.invite() = JSONObject(social("invite_create", JSONObject())).getString("token")

    @Test fun aliasIsSavedOnlyWhenValidAndFree() {
        account("bea@golf.es", "Bea", "bea_golf")
        account("ana@golf.es", "Ana")
        launch(); tab("Amigos")
        click("Elegir mi alias para Amigos")
        // Too short and contains '!', so the format message shows and nothing is saved.
        type("Alias público (@)", "a!"); click("Guardar alias")
        waitFor("El alias debe tener de 3 a 24 letras, números o guiones bajos.")
        // Well formed, but it equals Bea's alias once lowercased, so it is refused as taken.
        type("Alias público (@)", "@Bea_Golf"); click("Guardar alias")
        waitFor("Ese alias ya está en uso.")
        // Accepted, and shown lowercased on the public profile line.
        type("Alias público (@)", "Ana_Golf"); click("Guardar alias")
        waitFor("Perfil público · @ana_golf")
    }

    @Test fun searchFindsPlayersByAlias() {
        account("bea@golf.es", "Bea", "bea_golf")
        account("ana@golf.es", "Ana", "ana_golf")
        launch(); tab("Amigos")
        // "zzz" matches no player, which gives the empty-result message.
        type("Alias o correo", "zzz"); click("Buscar jugadores")
        waitFor("No se han encontrado jugadores.")
        type("Alias o correo", "bea"); click("Buscar jugadores")
        waitFor("@bea_golf · Bea")
    }

    @Test fun requestsAndBlocksChangeBothAccounts() {
        val bea = account("bea@golf.es", "Bea", "bea_golf")
        val ana = account("ana@golf.es", "Ana", "ana_golf")
        launch(); tab("Amigos")
        // Ana sends the request. On Bea's side it is pending with outgoing false, because Bea did
        // not send it.
        type("Alias o correo", "bea"); click("Buscar jugadores"); click("Enviar solicitud")
        waitFor("Solicitud enviada")
        assertEquals(listOf("ana_golf:pending:false"), bea.people())
        // Cancelling clears the relation on Bea's side as well.
        click("Cancelar solicitud"); waitFor("Todavía no tienes amigos ni solicitudes.")
        assertEquals(emptyList<String>(), bea.people())

        // Now Bea asks Ana. Leaving the tab and coming back makes the screen show the incoming
        // request.
        bea.social("request", JSONObject().put("id", ana.session!!.id))
        tab("Estadísticas"); tab("Amigos"); click("Rechazar")
        waitFor("Todavía no tienes amigos ni solicitudes.")
        bea.social("request", JSONObject().put("id", ana.session!!.id))
        tab("Estadísticas"); tab("Amigos"); click("Aceptar")
        waitFor("Amigo")
        assertEquals(listOf("ana_golf:friend:false"), bea.people())
        // Removing a friend empties both lists.
        click("Eliminar"); waitFor("Todavía no tienes amigos ni solicitudes.")
        assertEquals(emptyList<String>(), bea.people())

        // Blocking works straight from a search result, with no relation beforehand.
        type("Alias o correo", "bea"); click("Buscar jugadores"); click("Bloquear")
        waitFor("Bloqueados")
        click("Desbloquear")
        // Waits up to 10 s for the Bloqueados section to vanish after unblocking.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bloqueados").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun inviteLinkIsSharedAndRevoked() {
        val bea = account("bea@golf.es", "Bea", "bea_golf")
        account("ana@golf.es", "Ana", "ana_golf")
        // Started without a link. get() gives the activity, so its shadow can catch the share
        // intent.
        val shown = open().get(); tab("Amigos")
        click("Crear enlace")
        waitFor("El enlace sirve para una persona y caduca en 7 días.")
        // The link is read from the single text node that shows the invite URL.
        val link = compose.onAllNodesWithText("https://invites.example/invite/", substring = true).fetchSemanticsNodes()
            .single().config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
        click("Compartir enlace")
        // The share action starts a chooser. The Intent actually shared is its EXTRA_INTENT, and
        // its text must end with the link that was displayed.
        val shared = shadowOf(shown).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(true, shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        click("Anular enlace")
        waitFor("El enlace pendiente ha quedado anulado.")
        // After revoking, previewing the token from Bea's account throws with the refusal message.
        val refused = runCatching { bea.social("invite_preview", JSONObject().put("token", FriendLinks.token(link))) }
        assertEquals("La invitación no es válida o ha caducado.", refused.exceptionOrNull()?.message)
    }

    @Test fun receivedInviteMakesFriendsOnceAndThenIsRefused() {
        val bea = account("bea@golf.es", "Bea", "bea_golf")
        val token = bea.invite()
        // inviteMillis is set to 0 before the second invite; the test later expects that invite to
        // be refused as expired.
        backend.supabase.inviteMillis = 0
        val expired = bea.invite()
        account("ana@golf.es", "Ana", "ana_golf")
        // Ana's app starts from Bea's first, still valid, link and shows the invitation.
        val controller = open(FriendLinks.link(token))
        waitFor("@bea_golf · Bea te invita a ser amigos.")
        click("Aceptar invitación")
        waitFor("Ya sois amigos.")
        assertEquals(listOf("ana_golf:friend:false"), bea.people())

        // The same link again, then an expired one: both refused, and dismissed.
        listOf(token, expired).forEach {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("golfatlas://friend/$it")))
            waitFor("La invitación no es válida o ha caducado.")
            click("Descartar")
            // Dismissing clears the pending-invite notice before the next token is tried.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Tienes una invitación pendiente.").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun guestIsAskedToSignIn() {
        // A guest with a completed profile and no account.
        PlayerRepository(app).apply { isGuest = true; saveProfile(Profile(name = "Invitado", completed = true, ratingCategory = "men", preferredTee = "yellow")) }
        launch(); tab("Amigos")
        // With no session, the tab asks the player to sign in.
        waitFor("Inicia sesión para conectar con tus amigos.")
    }
}
