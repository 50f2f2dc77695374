package es.ixvevio.golfplayer

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

// The Campos tab and opening a course, from MainActivity against the stubs/ stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h1800dp")
class CoursesScreenTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var running: ActivityController<MainActivity>? = null

    // A new install: nothing of an earlier one is left on the phone.
    private fun freshInstall() {
        listOf("player", "courses").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        app.filesDir.listFiles()?.forEach(File::deleteRecursively)
    }

    // A guest with a finished profile lands on the Campos tab; each launch is a new app process.
    private fun launch(guest: Boolean = true): PlayerState {
        running?.pause()?.stop()?.destroy()
        if (guest) PlayerRepository(app).run { isGuest = true; saveProfile(Profile(name = "Ana", step = 2, completed = true, ratingCategory = "women", preferredTee = "red")) }
        running = Robolectric.buildActivity(MainActivity::class.java).setup()
        return ViewModelProvider(running!!.get())[PlayerState::class.java]
    }
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    // The main looper is run by hand: the busy spinner never lets Compose go idle.
    private fun until(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun waitFor(text: String) = until { count(text) > 0 }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // The ViewModel factory keeps the first test's Application in a static field; each test has its own.
    @Before fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @Test fun catalogWithPhotosSearchRegionAndSavedCatalog() {
        launch()
        waitFor("CAMPOS · 3")
        until { compose.onAllNodesWithContentDescription("Ortofoto de", substring = true).fetchSemanticsNodes().size == 3 }

        compose.onNode(hasSetTextAction()).performTextInput("la bega")
        waitFor("CAMPOS · 1")
        assertEquals(1, count("Club de Golf La Vega"))
        click("×")
        waitFor("CAMPOS · 3")

        click("Comunidad ▾")
        compose.onNode(hasText("Andalucía") and hasAnyAncestor(isDialog())).performClick()
        waitFor("CAMPOS · 1")
        assertEquals(1, count("Golf Costa Mar"))
        assertEquals(0, count("Golf Los Pinos"))

        // Without the backend "Actualizar" keeps the saved catalog and says so.
        backend.stop()
        click("Actualizar")
        waitFor("Mostrando los campos guardados")
        assertEquals(1, count("Golf Costa Mar"))
    }

    @Test fun nearMeAsksForLocationThenSortsByDistance() {
        val vm = launch()
        waitFor("CAMPOS · 3")
        val activity = running!!.get()
        click("Cerca de mí")
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in asked.requestedPermissions)

        // A fix in Málaga: the Andalusian course comes first.
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.72; longitude = -4.42; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        @Suppress("DEPRECATION") activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitFor("Ordenados por distancia en línea recta")
        assertTrue(vm.near)
        assertTrue(top("Golf Costa Mar") < top("Club de Golf La Vega"))
        assertTrue(top("Club de Golf La Vega") < top("Golf Los Pinos"))
        assertEquals(3, count(" km"))
    }

    @Test fun openingACourseDownloadsChangesAndFallsBackToTheSavedVersion() {
        val vm = launch()
        waitFor("Golf Los Pinos")
        click("Golf Los Pinos")
        waitFor("Comunidad de Madrid · Madrid")
        click("Abrir el mapa")
        until { vm.screen == "map" && vm.windNote == "Viento estimado" && count("Libro del campo") == 0 }
        assertEquals("los-pinos" to false, vm.courseCard!!.id to vm.bookMode)
        assertEquals(backend.weather.speed, vm.wind!!.speed, 1e-9)
        vm.closeMap()

        // A new version on the server: the book opens it, downloaded again; the wind comes from the cache.
        val card = vm.cards.first { it.id == "los-pinos" }
        backend.supabase.publish(card.id, File("stubs/data/${card.file}").readText().replace("\"par\":4", "\"par\":5"))
        click("Golf Los Pinos")
        click("Libro del campo")
        until { vm.screen == "map" && !vm.busy && count("Libro del campo") == 0 }
        assertEquals(2L to true, vm.courseCard!!.revision to vm.bookMode)
        assertEquals("", vm.courseNotice)
        until { vm.windNote == "Viento estimado" }
        assertEquals(1, backend.weather.requests)
        vm.closeMap()

        // Without the backend the saved version opens, with its note.
        backend.stop()
        click("Golf Los Pinos")
        click("Abrir el mapa")
        waitFor("No se pudo comprobar si hay actualizaciones. Estás usando la versión guardada del campo.")
        assertEquals(2L, vm.courseCard!!.revision)
    }

    @Test fun misCamposAreKeptOnThePhone() {
        launch()
        waitFor("Golf Costa Mar")
        click("Golf Costa Mar")
        click("Guardar como Mis campos")
        waitFor("★ Guardado")
        assertEquals(2, count("☆ Guardar"))

        launch()
        waitFor("★ Guardado")
        click("★ Guardado")
        waitFor("CAMPOS · 3")
        until { count("☆ Guardar") == 3 }
    }

    @Test fun profileChangeIsSyncedAndPulledOnAFreshInstall() {
        PlayerRepository(app).run {
            authenticate("eva@golf.es", "hierro7largo", true)
            saveProfile(Profile(name = "Eva", step = 2, completed = true, ratingCategory = "women", preferredTee = "blue"))
        }
        val vm = launch(guest = false)
        click("Perfil")
        click("Izquierda")
        waitFor("Perfil guardado en Supabase")

        freshInstall()
        val phone = launch(guest = false)
        compose.onNodeWithText("Correo electrónico").performTextReplacement("eva@golf.es")
        compose.onNodeWithText("Contraseña").performTextReplacement("hierro7largo")
        click("Entrar")
        until { phone.screen == "home" }
        assertEquals(vm.profile, phone.profile)
        assertEquals("left", phone.profile.handleSide)
    }
}
