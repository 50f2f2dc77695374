/*
 * Tests the course list, course search, location sorting, opening a course, wind and saved courses
 * through the running app. Each test first seeds PlayerRepository, then launches. It taps and
 * types on the Compose tree and checks both the screen and vm state. Stopping and starting backend
 * drives the offline paths. relaunch closes the scenario before launching again, so after it the
 * app sees only what it stored on the phone.
 */
package es.ixvevio.golfplayer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The Campos tab and opening a course, from MainActivity against the stubs/ stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h1800dp")
class CoursesScreenTest : ShellTest() {
    // A guest with a finished profile lands on the Campos tab.
    private fun guest() {
        // Saved before launch, so the app starts from this profile.
        PlayerRepository(app).run { isGuest = true; saveProfile(Profile(name = "Ana", step = 2, completed = true, ratingCategory = "women", preferredTee = "red")) }
        launch()
    }
    // Each launch after the first is a new app process on the same phone.
    private fun relaunch() { scenario.close(); launch() }
    /**
     * Substring matching also counts longer labels that contain the text. An absent text gives 0
     * instead of failing, so count can be used inside until conditions.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Polls done until it returns true. After 15 seconds waitUntil throws, which fails the test.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000, done)
    /**
     * onNodeWithText fails unless exactly one node matches. The top edge in root coordinates is
     * compared to check list order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun shown(text: String) = until { count(text) > 0 }
    // From the list through the course's detail to its map.
    private fun openMap(name: String, button: String) { click(name); click(button); mapShown() }
    /**
     * Waits for the vm flags and also for the hole header, so the map has both loaded and been
     * drawn.
     */
    private fun mapShown() { until { vm.screen == "map" && !vm.busy }; shown("Hoyo 1 · Par") }

    @Test fun catalogWithPhotosThenTheSavedOneWhenTheBackendIsDown() {
        guest()
        waitFor("CAMPOS · 3")
        // Each of the three cards has a photo whose description starts with "Ortofoto de".
        until { compose.onAllNodesWithContentDescription("Ortofoto de", substring = true).fetchSemanticsNodes().size == 3 }
        // Started again with the backend down, the phone shows the catalog it kept.
        backend.stop()
        // After relaunch, the list and photos can only come from what the earlier run stored.
        relaunch()
        shown("Mostrando los campos guardados")
        waitFor("CAMPOS · 3")
        until { compose.onAllNodesWithContentDescription("Ortofoto de", substring = true).fetchSemanticsNodes().size == 3 }
        backend.start()
        // With the backend back, a manual refresh makes the saved-catalog note go away.
        click("Actualizar")
        until { count("Mostrando los campos guardados") == 0 }
    }

    @Test fun searchToleratesATypoAndClears() {
        guest()
        // The misspelling still finds one course, La Vega.
        compose.onNode(hasSetTextAction()).performTextInput("la bega")
        waitFor("CAMPOS · 1")
        assertEquals(1, count("Club de Golf La Vega"))
        // Clearing the search brings back all three courses.
        click("×")
        waitFor("CAMPOS · 3")
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        waitFor("No hay campos con esta búsqueda.")
    }

    @Test fun regionPickerKeepsOnlyThatRegion() {
        guest()
        waitFor("CAMPOS · 3")
        click("Comunidad ▾")
        // Limiting the match to the dialog avoids clicking the same text if it appears elsewhere
        // on screen.
        compose.onNode(hasText("Andalucía") and hasAnyAncestor(isDialog())).performClick()
        waitFor("CAMPOS · 1")
        assertEquals(1, count("Golf Costa Mar"))
        assertEquals(0, count("Golf Los Pinos"))
        // The picker button now shows the chosen region. It reopens the picker, and "Todas"
        // removes the filter.
        click("Andalucía")
        click("Todas")
        waitFor("CAMPOS · 3")
    }

    @Test fun nearMeAsksForLocationThenSortsNearestFirst() {
        guest()
        waitFor("CAMPOS · 3")
        click("Cerca de mí")
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        // Robolectric records the permission request made by the tap, so the test can answer it.
        val asked = shadowOf(activity!!).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in asked.requestedPermissions)

        // A fix in Málaga: the Andalusian course comes first.
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is placed before permissions are granted, so it is ready when the app asks for a
        // position.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.72; longitude = -4.42; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The result is delivered by hand with the recorded request code and every permission
        // granted.
        scenario.onActivity {
            @Suppress("DEPRECATION") it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        waitFor("Ordenados por distancia en línea recta")
        assertTrue(vm.near)
        // Checking top edges in pairs proves the full order: Costa Mar, then La Vega, then Los
        // Pinos.
        assertTrue(top("Golf Costa Mar") < top("Club de Golf La Vega"))
        assertTrue(top("Club de Golf La Vega") < top("Golf Los Pinos"))
        // Each of the three cards shows a distance in km.
        assertEquals(3, count(" km"))
    }

    @Test fun nearMeWithoutPermissionSaysSo() {
        guest()
        click("Cerca de mí")
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        val asked = shadowOf(activity!!).lastRequestedPermission
        scenario.onActivity {
            // The same request is answered with every permission denied.
            @Suppress("DEPRECATION") it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitFor("Sin permiso de ubicación. Puedes seguir buscando por nombre y comunidad.")
        assertTrue(!vm.near && vm.position == null)
    }

    @Test fun openingACourseDownloadsChangesAndFallsBackToTheSavedVersion() {
        guest()
        click("Golf Los Pinos")
        shown("Comunidad de Madrid · Madrid")
        click("Abrir el mapa")
        mapShown()
        // Opened through "Abrir el mapa", the course is not in book mode.
        assertEquals("los-pinos" to false, vm.courseCard!!.id to vm.bookMode)
        assertEquals(72, (1..18).sumOf { vm.course!!.par(it) })
        // closeMap runs on the UI thread and returns to the list for the next open.
        compose.runOnUiThread { vm.closeMap() }

        // A new version on the server: the book opens it, downloaded again.
        val card = vm.cards.first { it.id == "los-pinos" }
        // The first par 4 becomes par 5, so the published course totals 73 instead of 72.
        backend.supabase.publish(card.id, File("stubs/data/${card.file}").readText().replaceFirst("\"par\":4", "\"par\":5"))
        openMap("Golf Los Pinos", "Libro del campo")
        // The new download is revision 2, opened in book mode through "Libro del campo".
        assertEquals(2L to true, vm.courseCard!!.revision to vm.bookMode)
        assertEquals(73, (1..18).sumOf { vm.course!!.par(it) })
        // An empty notice means the update check succeeded.
        assertEquals("", vm.courseNotice)
        compose.runOnUiThread { vm.closeMap() }

        // Without the backend the saved version opens, with its note.
        backend.stop()
        openMap("Golf Los Pinos", "Abrir el mapa")
        waitFor("No se pudo comprobar si hay actualizaciones. Estás usando la versión guardada del campo.")
        // Par 73 shows that the saved copy is the revision 2 downloaded above, not the original.
        assertEquals(73, (1..18).sumOf { vm.course!!.par(it) })
    }

    @Test fun windComesFromTheServiceThenFromTheCache() {
        guest()
        backend.weather.speed = 5.25
        openMap("Club de Golf La Vega", "Abrir el mapa")
        // This note marks a fresh value from the weather service.
        until { vm.windNote == "Viento estimado" }
        assertEquals(5.25, vm.wind!!.speed, 1e-9)
        compose.runOnUiThread { vm.closeMap() }
        openMap("Club de Golf La Vega", "Abrir el mapa")
        until { vm.windNote == "Viento estimado" }
        // Two map openings made one request, so the second value came from the cache.
        assertEquals(1, backend.weather.requests)
        // A forced refresh asks again; without the service the saved value stays, with its note.
        backend.weather.stop()
        // force asks the service even though a cached value exists.
        compose.runOnUiThread { vm.refreshWind(force = true) }
        until { vm.windNote == "Sin conexión · dato guardado" }
        assertEquals(5.25, vm.wind!!.speed, 1e-9)
    }

    @Test fun misCamposAreKeptOnThePhoneAndRemovable() {
        guest()
        click("Golf Costa Mar")
        click("Guardar como Mis campos")
        waitFor("★ Guardado")
        // The other two courses still offer "☆ Guardar".
        assertEquals(2, count("☆ Guardar"))

        relaunch()
        waitFor("★ Guardado")
        click("★ Guardado")
        // Removing the star makes all three courses unsaved again.
        until { count("☆ Guardar") == 3 }
        relaunch()
        // The removal survives another launch.
        until { count("☆ Guardar") == 3 }
    }

    @Test fun profileChangeIsSyncedAndPulledOnAFreshInstall() {
        PlayerRepository(app).run {
            authenticate("eva@golf.es", "hierro7largo", true)
            saveProfile(Profile(name = "Eva", step = 2, completed = true, ratingCategory = "women", preferredTee = "blue"))
        }
        launch()
        tab("Perfil")
        // Choosing "Izquierda" changes the profile and syncs it. handleSide is checked below.
        click("Izquierda")
        waitFor("Perfil guardado en Supabase")
        val synced = vm.profile

        // A new install: nothing of the earlier one is left on the phone.
        scenario.close()
        // Both preference stores and all app files are wiped, so after this launch only the server
        // holds the profile.
        listOf("player", "courses").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        app.filesDir.listFiles()?.forEach(File::deleteRecursively)
        launch()
        type("Correo electrónico", "eva@golf.es")
        type("Contraseña", "hierro7largo")
        click("Entrar")
        until { vm.screen == "home" }
        // The profile pulled after logging in equals the one synced before the wipe.
        assertEquals(synced, vm.profile)
        assertEquals("left", vm.profile.handleSide)
    }
}
