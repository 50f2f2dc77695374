/*
 * Robolectric UI tests of the main shell for a returning player. They cover the bottom bar, the
 * Perfil tab with its card, bag and account actions, clearing stored test shots, the game-defaults
 * prompt, NFC tag assignment, and how friend links set the tab and the pending token. Each test
 * first writes its state through PlayerRepository, either a synced signed-in account or a guest
 * profile, and only then launches, so MainActivity starts from that state. Some tests close the
 * scenario and launch again to check what survives a restart. Assertions read the view model vm,
 * PlayerRepository and files under filesDir, as well as the screen text.
 */
package es.ixvevio.golfplayer

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNfcAdapter

// The app started again by someone who already has a profile on the phone or an account.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class HomeTest : ShellTest() {
    /**
     * A completed profile with two clubs. The driver has a total and a rollout estimate; the iron
     * has only a carry. The card therefore shows a total for the driver and "Total · —" for the
     * iron.
     */
    private val ready = Profile(
        name = "Ana", handicap = "12", step = 2, completed = true, ratingCategory = "women", preferredTee = "red",
        clubs = listOf(Club("driver", "Driver", "wood", 230.0, totalDistance = 253.0, rolloutEstimate = "v1:medium"), Club("iron7", "Hierro 7", "iron", 150.0))
    )

    /**
     * Signs up, saves the profile locally, and pushes it with syncProfile under owner(), so the
     * phone and the backend start out the same.
     */
    private fun signedIn(profile: Profile = ready) = PlayerRepository(app).apply {
        authenticate("ana@golf.es", "hierro7largo", true); saveProfile(profile); syncProfile(profile, owner())
    }
    /**
     * A guest keeps the profile only on the phone; no account is created.
     */
    private fun guest(profile: Profile) = PlayerRepository(app).apply { isGuest = true; saveProfile(profile) }

    @Test fun bottomBarSwitchesTheTabs() {
        signedIn()
        launch()
        waitFor("Campos")
        // Tab indices follow the bar order: Campos 0, Estadísticas 1, Amigos 2, Perfil 3. Campos
        // comes last, so the loop ends on the tab it started from.
        listOf("Estadísticas" to 1, "Amigos" to 2, "Perfil" to 3, "Campos" to 0).forEach { (name, index) ->
            tab(name); compose.waitForIdle()
            assertEquals(index, vm.tab)
        }
        tab("Estadísticas"); waitFor("Cada vuelta,\nun poco mejor.")
        tab("Perfil"); waitFor("TU ESPACIO")
    }

    @Test fun perfilShowsTheCardSavesTheHandleAndEditsTheProfile() {
        signedIn()
        launch()
        tab("Perfil"); waitFor("TU ESPACIO")
        listOf("Ana", "ana@golf.es", "12", "Diestro", "2 palos", "Mujer", "Rojas", "Vuelo · 230 m", "Total · 253 m", "Vuelo · 150 m", "Total estimado", "Total · —")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Waits for the sync notice before any edit is made.
        waitFor("Perfil guardado en Supabase")

        click("Izquierda")
        // The handedness choice is saved as soon as it is tapped, with no separate save step.
        assertEquals("left", PlayerRepository(app).profile().handleSide)
        click("Hándicap oficial")
        waitFor("Tu perfil")
        // A comma decimal is accepted and kept exactly as typed, "9,4".
        type("Hándicap exacto · opcional", "9,4")
        click("Guardar cambios")
        waitFor("TU ESPACIO")
        // Saving the editor returns to the Perfil tab, index 3.
        assertEquals(3, vm.tab)
        compose.onNodeWithText("9,4").assertExists()
        waitFor("Perfil guardado en Supabase")
        // pullProfile reads the profile back from the backend, so both the edited handicap and the
        // earlier handedness change reached it.
        assertEquals("9,4" to "left", PlayerRepository(app).pullProfile().let { it.handicap to it.handleSide })

        click("Cerrar sesión")
        waitFor("Qué bien verte")
        // Signing out leaves no stored session.
        assertEquals(null, PlayerRepository(app).session)
    }

    // Nothing in the app grants premium: a guest and a signed-in player both see the bag's card locked.
    @Test fun bagPremiumCardIsLockedForGuestAndSignedIn() {
        guest(ready)
        launch()
        tab("Perfil")
        waitFor("El porcentaje de fiabilidad y el cálculo avanzado es una función Premium")
        compose.onNodeWithText("🔒").assertExists()
        // The first activity is closed, so the next launch reads the new state from scratch.
        scenario.close()
        // The guest flag is cleared first, so the signed-in account is the one the app opens with.
        PlayerRepository(app).isGuest = false
        signedIn()
        launch()
        tab("Perfil")
        waitFor("ana@golf.es")
        compose.onNodeWithText("El porcentaje de fiabilidad y el cálculo avanzado es una función Premium").assertExists()
        compose.onNodeWithText("🔒").assertExists()
    }

    @Test fun deleteAccountRemovesItOnTheBackend() {
        signedIn()
        launch()
        tab("Perfil")
        click("Eliminar cuenta")
        waitFor("Qué bien verte")
        // Signing in again with the same credentials is refused, so the account is gone on the
        // backend and not just signed out on the phone.
        val refused = assertThrows(ApiError::class.java) { PlayerRepository(app).authenticate("ana@golf.es", "hierro7largo", false) }
        assertEquals("Correo o contraseña incorrectos.", refused.message)
    }

    @Test fun testRecordsAreClearedByKind() {
        // The course fixture is read from the stubs folder, relative to the test's working
        // directory.
        val course = CourseModel.parse(File("stubs/data/la-vega.golfcampo").readText())
        val tee = course.tees(1)[0].points[0]
        val driver = ready.clubs[0]
        // Two shots in a session created with true and one in a session created with false, all
        // for round r1 under the guest owner. The dialog counts the first kind as 2 shots in 1
        // simulated round.
        SimulationSession(app, PlayerRepository.GUEST, course, "r1", true).apply {
            record(driver, 1, tee, 1_000); record(ready.clubs[1], 1, course.center(1), 2_000)
        }
        val gps = SimulationSession(app, PlayerRepository.GUEST, course, "r1", false).apply { record(driver, 1, tee, 1_000) }
        guest(ready)
        launch()
        tab("Perfil")
        click("Borrar simulaciones")
        waitFor("¿Borrar simulaciones?")
        compose.onNodeWithText("Se eliminarán de este móvil 2 golpes y 1 partidas simuladas", substring = true).assertExists()
        compose.onNodeWithText("Borrar").performClick()
        waitFor("Eliminados 2 golpes simulados de este móvil")
        click("Entendido")
        // Only the simulations folder is emptied; the other session's file is still there.
        assertEquals(emptyList<File>(), File(app.filesDir, "simulations").listFiles()!!.toList())
        assertTrue(gps.file.baseFile.exists())

        click("Borrar registros GPS")
        waitFor("¿Borrar registros GPS reales?")
        compose.onNodeWithText("Borrar").performClick()
        waitFor("Eliminados 1 golpes de GPS real de este móvil")
        click("Entendido")
        // The second button removes that remaining file too.
        assertFalse(gps.file.baseFile.exists())

        click("Salir del modo invitado")
        waitFor("Qué bien verte")
        // Leaving guest mode returns to sign-in and clears the guest flag.
        assertFalse(PlayerRepository(app).isGuest)
    }

    @Test fun gameDefaultsAreAskedOnHomeUntilSaved() {
        // An empty category and tee make the home screen ask for them.
        guest(ready.copy(ratingCategory = "", preferredTee = ""))
        launch()
        waitFor("Completa tu perfil de juego")
        click("Más tarde")
        // "Más tarde" hides the prompt at once.
        compose.onAllNodesWithText("Completa tu perfil de juego").assertCountEquals(0)

        // Deferred for this visit only: the next start asks again.
        scenario.close()
        launch()
        waitFor("Completa tu perfil de juego")
        click("Mujer")
        click("Amarillas")
        // Amarillas and then Azules: the last tee picked is the one saved, which the final
        // assertion reads as blue.
        click("Azules")
        click("Guardar")
        compose.onAllNodesWithText("Completa tu perfil de juego").assertCountEquals(0)
        assertEquals("women" to "blue", PlayerRepository(app).profile().let { it.ratingCategory to it.preferredTee })
    }

    @Test fun nfcTagIsAssignedMovedAndRemoved() {
        // Robolectric is told that NFC hardware and the NFC feature exist; the adapter itself is
        // enabled after launch.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        guest(ready.copy(completed = false))
        launch()
        scenario.onActivity { Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(it)).setEnabled(true) }
        // The same tag object is dispatched for both assignments.
        val tag = ironTag()
        // Waits for the reader prompt before dispatching, then for the read confirmation. The
        // confirmation shows the last six characters of the id: "04A1B2C3" reads as "…A1B2C3".
        fun touch() {
            waitFor("Listo para leer la etiqueta de tu palo.")
            scenario.onActivity { Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(tag) }
            waitFor("Etiqueta leída · …A1B2C3")
        }

        // The first "Asignar etiqueta NFC" button belongs to the driver, the first club in the
        // bag.
        compose.onAllNodesWithText("Asignar etiqueta NFC")[0].performScrollTo().performClick()
        touch()
        compose.onNodeWithText("Se asignará a Driver.").assertExists()
        compose.onNodeWithText("Asignar").performClick()
        waitFor("NFC asignada · …A1B2C3")
        // The same tag on the iron: it moves there once confirmed.
        compose.onAllNodesWithText("Asignar etiqueta NFC")[0].performScrollTo().performClick()
        touch()
        compose.onNodeWithText("Ya está asignada a Driver. Si la reasignas, pasará a Hierro 7.").assertExists()
        compose.onNodeWithText("Reasignar").performClick()
        compose.waitForIdle()
        // Reassigning moves the id instead of copying it: the driver ends with null and the iron
        // with 04A1B2C3.
        assertEquals(listOf(null, "04A1B2C3"), PlayerRepository(app).profile().clubs.map { it.nfcTagId })

        // Tapping the assigned chip opens its options, and removing the tag asks for confirmation.
        click("NFC asignada · …A1B2C3")
        click("Quitar etiqueta")
        compose.onNodeWithText("Quitar").performClick()
        compose.waitForIdle()
        // After removal, neither club has a tag id.
        assertEquals(listOf(null, null), PlayerRepository(app).profile().clubs.map { it.nfcTagId })
    }

    @Test fun friendLinkIsKeptAndLandsOnAmigos() {
        val link = "https://invites.example/invite/0f8fad5b-d9cb-469f-a165-70867728950e"
        signedIn()
        // An https invite link on the launch intent of a signed-in player with a complete profile.
        launch(link)
        // The app opens on Amigos, index 2, and keeps the token from the link.
        assertEquals(2, vm.tab)
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", vm.friends.pendingToken)
        tab("Perfil")
        compose.waitForIdle()
        // The link arrives in a new intent to the running activity.
        scenario.onActivity {
            // onNewIntent is protected, so it is called through reflection to deliver a second
            // link to the running activity.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse("golfatlas://friend/7c9e6679-7425-40de-944b-e07fc1f90ae7")))
        }
        compose.waitForIdle()
        // The new link replaces the pending token and moves the app from Perfil back to Amigos.
        assertEquals(2, vm.tab)
        assertEquals("7c9e6679-7425-40de-944b-e07fc1f90ae7", vm.friends.pendingToken)
        // ActivityScenario finds its activity by the launching intent, which onNewIntent replaced.
        scenario.onActivity { it.intent = Intent(app, MainActivity::class.java).apply { data = Uri.parse(link) } }
    }

    @Test fun friendLinkDuringSetupIsKeptForLater() {
        // A profile that leaves the app in setup.
        guest(Profile(name = "Ana"))
        launch("golfatlas://friend/7c9e6679-7425-40de-944b-e07fc1f90ae7")
        // During setup the link does not change the screen or the tab, but its token is still held
        // in the view model.
        assertEquals("setup" to 0, vm.screen to vm.tab)
        assertEquals("7c9e6679-7425-40de-944b-e07fc1f90ae7", vm.friends.pendingToken)
    }
}
