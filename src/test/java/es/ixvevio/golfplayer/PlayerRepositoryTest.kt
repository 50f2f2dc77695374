/*
 * Tests PlayerRepository against the StubBackend rule: account sign-up and sign-in with profile
 * sync, access-token refresh, and catalog and course downloads that are checked and kept offline.
 * Every test starts from freshInstall, which wipes the "player" preferences and the files
 * directory. A repository built after that sees only what the backend holds. A second
 * PlayerRepository on the same app context then shows what the first one persisted.
 */
package es.ixvevio.golfplayer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerRepositoryTest {
    /**
     * The stub backend serves every request the repository makes; backend.stop() makes later
     * network calls fail.
     */
    @get:Rule val backend = StubBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()

    // A new install: nothing of the previous one is left on the phone.
    private fun freshInstall(): PlayerRepository {
        // commit() writes synchronously, so the repository built two lines below reads the cleared
        // preferences.
        app.getSharedPreferences("player", 0).edit().clear().commit()
        // listFiles() can return null, and then nothing is deleted.
        app.filesDir.listFiles()?.forEach(File::deleteRecursively)
        return PlayerRepository(app)
    }

    @Test fun profileFollowsTheAccountToAFreshInstall() {
        val repo = freshInstall()
        repo.authenticate("ana@golf.es", "hierro7largo", signup = true)
        val profile = Profile(name = "Ana", handicap = "12,4", ratingCategory = "women", preferredTee = "red", completed = true)
        repo.saveProfile(profile)
        repo.syncProfile(profile, repo.owner())

        val phone = freshInstall()
        // A wrong password is refused with the server's message, and the local profile stays the
        // default one.
        val refused = assertThrows(ApiError::class.java) { phone.authenticate("ana@golf.es", "otraclave", signup = false) }
        assertEquals("Correo o contraseña incorrectos.", refused.message)
        assertEquals(Profile(), phone.profile())
        phone.authenticate("ana@golf.es", "hierro7largo", signup = false)
        // pullProfile fetches the synced profile and also stores it, since profile() returns it
        // afterwards.
        assertEquals(profile, phone.pullProfile())
        assertEquals(profile, phone.profile())
    }

    @Test fun expiredAccessTokenIsRefreshedOnce() {
        val repo = freshInstall()
        // With 0 seconds the stub issues an access token that has already expired; 3600 keeps the
        // refreshed token valid.
        backend.supabase.accessSeconds = 0
        repo.authenticate("bea@golf.es", "puttlargo9", signup = true)
        backend.supabase.accessSeconds = 3600
        val expired = repo.session!!
        repo.syncProfile(Profile(name = "Bea"), repo.owner())
        assertNotEquals(expired.access, repo.session!!.access)
        // A new repository reads back a session with the same id, so the refreshed session was
        // persisted for the same account.
        assertEquals(expired.id, PlayerRepository(app).session!!.id)
    }

    @Test fun courseFilesAreCheckedAgainstTheCatalogAndKept() {
        val repo = freshInstall()
        val cards = repo.refreshCatalog()
        assertEquals(listOf("Andalucía", "Comunidad de Madrid"), cards.map { it.region }.distinct().sorted())
        // A fresh repository's cachedCatalog equals the downloaded list, so refreshCatalog stored
        // it.
        assertEquals(cards, PlayerRepository(app).cachedCatalog())
        val (first, second) = cards
        assertEquals(18, repo.loadCourse(first).holes.length())
        assertNotNull(runBlocking { repo.photo(first) })

        // The file changed on the server but this card still holds the old sha256.
        backend.supabase.publish(second.id, File("stubs/data/${second.file}").readText().replace("\"par\":4", "\"par\":5"))
        val rejected = assertThrows(ApiError::class.java) { repo.loadCourse(second) }
        assertEquals("El archivo del campo no coincide con el catálogo. Vuelve a intentarlo.", rejected.message)

        // Without the backend the saved version still opens.
        backend.stop()
        assertEquals(first.id, repo.loadCourse(first).id)
        // Refreshing the catalog has no stored fallback; with the backend stopped it throws with
        // status 0.
        assertEquals(0, assertThrows(ApiError::class.java) { repo.refreshCatalog() }.status)
    }
}
