/*
 * Holds the app's Compose-observable state and routes user actions: sign-in or guest mode, the
 * profile setup wizard, the course catalog, opening a course map, wind, location and favourites.
 * Each action updates state on the main thread and moves repository and network work to
 * Dispatchers.IO inside one private coroutine scope. The busy flag stops authenticate, open and
 * deleteAccount from running while any of them is already in progress. Stale results are dropped:
 * the task counter does this for course opening, and the open course's id does it for wind.
 * Construction refreshes the catalog, and profile changes reach the backend through sync.
 */
package es.ixvevio.golfplayer

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Patterns

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException

/**
 * The constructor declares IOException and JSONException, and it reads the repository, saved
 * settings and favourites as soon as the object is built.
 */
class PlayerState @Throws(IOException::class, JSONException::class) constructor(app: Application) : AndroidViewModel(app) {
    val repo = PlayerRepository(app)
    internal val friends = FriendsController(app, repo)
    val featureSwitches = FeatureSwitches()
    /**
     * SupervisorJob keeps one failed job from cancelling the others. Main.immediate lets state
     * written after withContext land on the main thread. onCleared cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var syncJob: Job? = null
    private var windJob: Job? = null
    /**
     * Counter for open requests: each call takes the next ticket, and only the newest ticket may
     * apply its result.
     */
    private var task = 0
    var profile by mutableStateOf(repo.profile()); private set
    /**
     * Starting screen: no session and not a guest gives "auth"; otherwise a completed profile
     * gives "home"; anything else gives "setup". For example, a guest with an unfinished profile
     * starts on "setup".
     */
    var screen by mutableStateOf(when { repo.session == null && !repo.isGuest -> "auth"; profile.completed -> "home"; else -> "setup" })
    var tab by mutableStateOf(0)
    var editing by mutableStateOf(false)
    var guest by mutableStateOf(repo.isGuest)
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    var syncNote by mutableStateOf("")
    var cards by mutableStateOf(repo.cachedCatalog()); private set
    var course by mutableStateOf<CourseModel?>(null); private set
    var courseCard by mutableStateOf<CourseCard?>(null); private set
    var courseNotice by mutableStateOf(""); private set
    var hole by mutableStateOf(1)
    var bookMode by mutableStateOf(false); private set
    var search by mutableStateOf(""); var region by mutableStateOf(""); var near by mutableStateOf(false)
    var position by mutableStateOf<DoubleArray?>(null); var locating by mutableStateOf(false); var locationNote by mutableStateOf("")
    var mapSettings by mutableStateOf(MapSettings.read(app)); private set
    var flightSettings by mutableStateOf(FlightRollSettings.read(app)); private set
    /**
     * Stays at 0.5 until open reads the stored value for the course.
     */
    var groundSpeed by mutableDoubleStateOf(0.5); private set
    private val weather = WindRepository(app)
    var wind by mutableStateOf<WindData?>(null); private set
    var windNote by mutableStateOf(""); private set
    var windLoading by mutableStateOf(false); private set
    /**
     * Ids of the courses kept in "Mis campos", saved on this phone.
     */
    var favorites by mutableStateOf(app.getSharedPreferences("courses", Context.MODE_PRIVATE).getStringSet("favorites", null).orEmpty()); private set

    /**
     * Runs once at construction: it loads the catalog and syncs the profile when a session exists.
     */
    init { 
        refresh() 
    }
    /**
     * Flight settings are saved on every preview. Ground speed stays in memory until saveGround
     * runs.
     */
    fun flightPreview(value: FlightRollSettings) { flightSettings = value; value.save(getApplication()) }
    fun previewGround(value: Double) { groundSpeed = GroundSpeed.normalized(value) }
    /**
     * Does nothing when no course is open, because the value is stored per course id.
     */
    fun saveGround() { course?.id?.let { GroundSpeed.save(getApplication(), it, groundSpeed) } }

    fun toggleFavorite(id: String) {
        // Builds a new set instead of changing the old one, so Compose sees a new value and the
        // set handed to the preferences is never changed afterwards.
        favorites = if (id in favorites) favorites - id else favorites + id
        getApplication<Application>().getSharedPreferences("courses", Context.MODE_PRIVATE).edit().putStringSet("favorites", favorites).apply()
    }

    fun layers(value: MapSettings) {
        mapSettings = value
        value.save(getApplication())
    }
    /**
     * The locating flag ignores repeated taps. Position is stored as longitude, then latitude, and
     * a fix turns on near for distance ordering. The emulator check only changes the note text.
     */
    fun locate() {
        if (locating) return
        locating = true
        locationNote = "Buscando tu ubicación…"
        scope.launch {
            try {
                GolfLocation.locate(getApplication())?.let {
                    position = doubleArrayOf(it.longitude, it.latitude)
                    near = true
                    locationNote = if (Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("sdk_gphone")) {
                        "Ubicación simulada del emulador"
                    } else {
                        "Ordenados por distancia en línea recta"
                    }
                } ?: run { locationNote = "No se ha obtenido una posición. Puedes volver a intentarlo." }
            } catch (_: SecurityException) {
                locationNote = "Permite la ubicación para ordenar por cercanía."
            } catch (e: Exception) {
                locationNote = e.message ?: "No se pudo localizar el dispositivo."
            } finally {
                locating = false
            }
        }
    }

    /**
     * Shows the cached wind for the course at once, cancels any earlier fetch, then fetches in the
     * background. force is passed to the repository's fetch.
     */
    fun refreshWind(force: Boolean = false) {
        val model = course ?: return
        windJob?.cancel()
        val id = model.id
        wind = weather.cached(id)
        windLoading = true
        windNote = "Consultando viento…"
        windJob = scope.launch {
            try {
                // Wind is requested for the course centre, taken from the middle of the model's
                // width and height.
                val center = model.geo(model.width / 2.0, model.height / 2.0)
                val fresh = withContext(Dispatchers.IO) { weather.fetch(id, center[0], center[1], force) }
                // Only apply the result if the same course is still open
                if (course?.id == id) {
                    wind = fresh
                    windNote = if (fresh.isOld()) "Dato desactualizado" else "Viento estimado"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled fetch is not reported as a connection
                // failure.
                throw e
            } catch (_: Exception) {
                if (course?.id == id) {
                    // With a cached value the note says saved data is shown; with none it offers a
                    // retry.
                    windNote = if (wind == null) "Viento no disponible · reintentar" else "Sin conexión · dato guardado"
                }
            } finally {
                // A cancelled fetch leaves the flag alone: the newer refresh, for this course or
                // another, now owns it, and closeMap resets it itself.
                if (course?.id == id && isActive) windLoading = false
            }
        }
    }

    /**
     * Every profile change ends here: clubs are put in ClubOrder and the result is saved at once.
     */
    fun update(value: Profile) {
        profile = value.copy(clubs = ClubOrder.sorted(value.clubs))
        repo.saveProfile(profile)
    }
    /**
     * Updates a copy of the profile, as the setup fields do on every edit.
     */
    fun updateProfile(change: (Profile) -> Profile) = update(change(profile))
    /**
     * Assigns, replaces (moving it from another club) or, with null, removes a club's NFC tag.
     */
    fun setClubTag(clubId: String, tagId: String?, replace: Boolean) {
        // A rejected assignment shows the exception's message, and a successful one clears any old
        // message.
        try { update(ClubTags.assign(profile, clubId, tagId, replace)); message = "" } catch (e: IllegalArgumentException) { message = e.message ?: "No se pudo asignar la etiqueta." }
    }
    fun saveGameDefaults(category: String, tee: String) {
        // Unknown categories or tees are ignored without a message.
        if (category !in listOf("men", "women") || !TeePreference.valid(tee)) return
        update(profile.copy(ratingCategory = category, preferredTee = tee))
        sync()
    }
    fun authenticate(email: String, password: String, signup: Boolean) {
        if (busy) return
        // Checks run in order: email format, length on signup, then empty. For example, signing up
        // with an empty password shows the 8-character message, while a 5-character password
        // passes when signing in.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            message = "Escribe un correo válido."; return
        }
        if (password.length < 8 && signup) {
            message = "La contraseña debe tener al menos 8 caracteres."; return
        }
        if (password.isEmpty()) {
            message = "Escribe la contraseña."; return
        }
        busy = true; message = ""
        scope.launch {
            try {
                withContext(Dispatchers.IO) { repo.authenticate(email, password, signup) }
                // After sign-in, guest mode and friends data are cleared, the server profile
                // replaces the local one and picks the screen, and refresh then syncs.
                repo.isGuest = false; guest = false
                friends.clear()
                profile = withContext(Dispatchers.IO) { repo.pullProfile() }
                screen = if (profile.completed) "home" else "setup"
                refresh()
            } catch (e: Exception) {
                message = e.message ?: "No se pudo entrar."
            } finally { busy = false }
        }
    }

    /**
     * Drops any local session and reloads the profile the repository keeps for guest mode.
     */
    fun explore() { friends.clear(); repo.logoutLocal(); repo.isGuest = true; guest = true; profile = repo.profile(); screen = if (profile.completed) "home" else "setup"; message = "" }
    fun next() {
        // On the final step the roll-out estimate is applied to the bag, using the chosen ball
        // flight or MEDIUM if none matches. The profile is saved only if the estimate changed it.
        if (profile.step == 2) BallFlight.entries.firstOrNull { it.id == profile.ballFlight }
            .let { ClubRolloutEstimate.applyToBag(profile, it ?: BallFlight.MEDIUM) }
            .takeIf { it != profile }?.let(::update)
        if (profile.step == 2 && profile.clubs.any { it.kind != "putter" && ClubDistances.inconsistent(it) }) {
            message = "Revisa las distancias: el total con rodadura no puede ser menor que el vuelo."; return
        }
        when (profile.step) {
            0 -> {
                if (profile.name.trim().isEmpty()) {
                    message = "Indica cómo quieres que te llamemos."; return
                }
                val handicapText = profile.handicap.replace(',', '.')
                // A comma counts as a decimal point and blank is allowed. For example, "12,5"
                // passes as 12.5, while "60" or "abc" is rejected.
                if (handicapText.isNotBlank() && (handicapText.toDoubleOrNull() == null || handicapText.toDouble() !in -10.0..54.0)) {
                    message = "Revisa el hándicap o déjalo sin indicar."; return
                }
                if (profile.ratingCategory !in listOf("men", "women")) {
                    message = "Indica tu sexo para preseleccionar la categoría de tus partidas."; return
                }
                // When editing, the step becomes 2, the screen returns home and the change is
                // synced. Otherwise the wizard goes to step 1.
                update(profile.copy(name = profile.name.trim(), step = if (editing) 2 else 1,
                    preferredTee = TeePreference.option(profile.preferredTee).id,
                    licenseNumber = profile.licenseNumber.trim()))
                if (editing) {
                    screen = "home"
                    tab = 3
                    editing = false
                    sync()
                }
            }
            1 -> {
                if (profile.clubs.isEmpty()) {
                    message = "Elige al menos un palo para tu bolsa."; return
                }
                update(profile.copy(step = 2))
            }
            else -> {
                update(profile.copy(completed = true, synced = false))
                screen = "home"
                // Picks the landing tab: 3 after editing, 2 when a friend invitation is pending
                // for a signed-in user, otherwise 0.
                tab = if (editing) 3 else if (friends.pendingToken != null && !guest) 2 else 0
                editing = false
                sync()
            }
        }
        // Reached only when the step succeeded, because every validation failure returns early
        // with its message.
        message = ""
    }
    fun backSetup() {
        message = ""
        // Step 0 goes home when editing and back to sign-in otherwise.
        if (profile.step > 0) update(profile.copy(step = profile.step - 1))
        else if (editing) { screen = "home"; editing = false }
        else screen = "auth"
    }
    fun sync() {
        syncJob?.cancel()
        // The profile and owner are captured before launching, so a later edit or logout cannot
        // change what this job uploads.
        val current = profile
        val owner = repo.owner()
        // Guests get a note only; any earlier job has already been cancelled above.
        if (guest) {
            syncNote = "Guardado en este móvil · modo invitado"; return
        }
        syncNote = "Guardando tu perfil…"
        syncJob = scope.launch {
            try {
                withContext(Dispatchers.IO) { repo.syncProfile(current, owner) }
                syncNote = "Perfil guardado en Supabase"
            } catch (_: Exception) {
                syncNote = "Guardado en el móvil · pendiente de sincronizar"
            }
        }
    }
    /**
     * If the catalog refresh fails, the cached cards stay and the error is added to the message.
     * Sync runs only with a session.
     */
    fun refresh() { scope.launch { try { cards = withContext(Dispatchers.IO) { repo.refreshCatalog() }; message = "" ; if (repo.session != null) sync() } catch (e: Exception) { message = "Mostrando los campos guardados. ${e.message ?: ""}" } } }
    fun edit(step: Int) { editing = true; update(profile.copy(step = step)); screen = "setup"; message = "" }
    @JvmOverloads
    fun open(card: CourseCard, book: Boolean = false) {
        if (busy) return
        // The notice is cleared as soon as a new open starts, so the previous course's notice is
        // not shown during loading.
        val ticket = ++task; busy = true; message = ""; courseNotice = ""
        scope.launch {
            try {
                val opened = withContext(Dispatchers.IO) {
                    CourseOpening.load(card, repo::refreshCatalog, repo::loadCourse)
                }
                // Ignore results that belong to an older open request
                if (ticket == task) {
                    opened.catalog?.let { cards = it }
                    course = opened.course; courseCard = opened.card; courseNotice = opened.note
                    // Restores this course's ground speed before the map appears.
                    groundSpeed = GroundSpeed.read(getApplication(), opened.course.id)
                    hole = 1
                    bookMode = book
                    screen = "map"
                    // Called after course is set, so it fetches wind for the course just opened.
                    refreshWind()
                }
            } catch (e: Exception) { message = e.message ?: "No se pudo abrir el campo." }
            finally { busy = false }
        }
    }
    /**
     * windLoading is reset here because a cancelled wind job leaves the flag untouched.
     */
    fun closeMap() { windJob?.cancel(); screen = "home"; course = null; courseCard = null; wind = null; windLoading = false }
    /**
     * The account is removed on the backend first; only then is the phone back on the sign-in screen.
     */
    fun deleteAccount() {
        if (busy) return
        busy = true; message = ""
        scope.launch {
            try {
                // Local logout happens only after the backend deletion succeeds. On failure the
                // session stays and the error is shown.
                withContext(Dispatchers.IO) { repo.deleteAccount() }
                logout()
            } catch (e: Exception) {
                message = e.message ?: "No se pudo eliminar la cuenta."
            } finally { busy = false }
        }
    }
    /**
     * Cancels any pending profile upload before clearing the session, so no upload runs after
     * sign-out.
     */
    fun logout() { friends.clear(); friends.dismissInvitation(); syncJob?.cancel(); repo.logoutLocal(); repo.isGuest = false; profile = repo.profile(); guest = false; screen = "auth"; tab = 0; message = "" }
    /**
     * Cancelling the scope stops every job still running, including any location, wind, sync or
     * open work.
     */
    override fun onCleared() { friends.close(); scope.cancel() }
}
