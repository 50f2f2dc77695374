/*
 * Robolectric UI tests of a first run. start() launches MainActivity before each test, with no
 * stored session and no guest flag, and the tests then drive sign-in, account creation or guest
 * setup through visible text and labels. Results are checked against PlayerRepository. Its
 * authenticate throws ApiError when the backend refuses, which is how the tests tell whether an
 * account exists and which password it has.
 */
package es.ixvevio.golfplayer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The app as a new user starts it: no session, not a guest.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class MainActivityTest : ShellTest() {
    /**
     * Runs before each test, so every test begins on the sign-in screen.
     */
    @Before fun start() = launch()

    @Test fun startsOnSignInWithoutSessionOrGuest() {
        compose.onNodeWithText("Qué bien verte").assertIsDisplayed()
        compose.onNodeWithText("Entrar").assertIsDisplayed()
        compose.onNodeWithText("Explorar sin cuenta").assertIsDisplayed()
    }

    @Test fun createAccountChecksTheFieldsThenOpensSetup() {
        click("Crear una cuenta")
        // An address the form rejects before sending anything.
        type("Correo electrónico", "bea@golf")
        type("Contraseña", "hierro7largo")
        click("Crear mi cuenta")
        waitFor("Escribe un correo válido.")
        type("Correo electrónico", "bea@golf.es")
        // "corta7" has 6 characters, two short of the minimum of 8.
        type("Contraseña", "corta7")
        click("Crear mi cuenta")
        waitFor("La contraseña debe tener al menos 8 caracteres.")
        // Neither attempt reached the backend.
        assertThrows(ApiError::class.java) { PlayerRepository(app).authenticate("bea@golf.es", "corta7", false) }

        type("Contraseña", "hierro7largo")
        click("Crear mi cuenta")
        waitFor("Vamos a conocerte")
        // Signing in with the chosen password must succeed now; a throw here fails the test.
        PlayerRepository(app).authenticate("bea@golf.es", "hierro7largo", false)
    }

    @Test fun signInShowsTheRefusalThenPullsTheProfile() {
        // Creates Carla's account with a synced, completed profile, then clears only the local
        // session. The app starts signed out, while the backend keeps the profile to pull.
        PlayerRepository(app).run {
            authenticate("carla@golf.es", "hierro7largo", true)
            syncProfile(Profile(name = "Carla", step = 2, completed = true, ratingCategory = "women", preferredTee = "red"), owner())
            logoutLocal()
        }
        type("Correo electrónico", "carla@golf.es")
        // A wrong password shows the refusal text and leaves the form on screen.
        type("Contraseña", "otraclave")
        click("Entrar")
        waitFor("Correo o contraseña incorrectos.")
        type("Contraseña", "hierro7largo")
        click("Entrar")
        waitFor("Perfil")
        click("Perfil")
        // The name comes from the profile pulled after sign-in, not from anything typed here.
        compose.onNodeWithText("Carla").assertIsDisplayed()
        compose.onNodeWithText("carla@golf.es").assertIsDisplayed()
    }

    @Test fun guestSetsUpProfileAndBagOnThePhone() {
        click("Explorar sin cuenta")
        waitFor("Vamos a conocerte")
        click("Continuar")
        waitFor("Indica cómo quieres que te llamemos.")
        type("Nombre o alias", "Luis")
        // A handicap of 99 is refused at the next Continuar; 18 passes.
        type("Hándicap exacto · opcional", "99")
        click("Continuar")
        waitFor("Revisa el hándicap o déjalo sin indicar.")
        type("Hándicap exacto · opcional", "18")
        click("Continuar")
        waitFor("Indica tu sexo para preseleccionar la categoría de tus partidas.")
        click("Hombre")
        click("Continuar")

        waitFor("Tu bolsa, a tu manera")
        click("Continuar")
        waitFor("Elige al menos un palo para tu bolsa.")
        // Two picks bring the counter to 2 out of 14.
        click("D")
        click("H7")
        compose.onNodeWithText("2/14 palos").assertIsDisplayed()
        click("Continuar")
        waitFor("Pon distancia a tu juego")
        // Going back and then forward again keeps both picked clubs, as the final two-club list
        // shows.
        click("← Atrás")
        waitFor("Tu bolsa, a tu manera")
        click("Continuar")

        // Carry only: the total comes from the rollout estimate (driver, medium flight: +10 %).
        compose.onNodeWithContentDescription("Driver: Vuelo en m").performScrollTo().performTextInput("230")
        // A carry of 230 m plus 10 % gives 253 m.
        waitFor("Total · 253 m")
        click("Mi bolsa está lista")

        waitFor("Perfil")
        click("Perfil")
        // The guest's Perfil tab is labelled as a test profile kept on this phone.
        compose.onNodeWithText("Perfil de prueba en este móvil").assertIsDisplayed()
        waitFor("Guardado en este móvil · modo invitado")
        val kept = PlayerRepository(app)
        assertTrue(kept.isGuest && kept.session == null)
        // The driver's total is the estimated 253.0. The second club got no carry, so its total
        // stays null.
        assertEquals(listOf(253.0, null), kept.profile().clubs.map { it.totalDistance })
        // The name typed in setup and the sex chosen ("Hombre", stored as "men") were both kept.
        assertEquals("Luis" to "men", kept.profile().let { it.name to it.ratingCategory })
    }
}
