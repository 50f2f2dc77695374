package es.ixvevio.golfplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the session, the guest flag, the profile per owner, the catalog and the downloaded course
 * files on the phone, and talks to Supabase (auth, PostgREST, storage) for the rest.
 */
class PlayerRepository(context: Context) {
    companion object {
        // Local Supabase on this machine; a build or a test points these elsewhere.
        @Volatile @JvmStatic var baseUrl = "http://127.0.0.1:54321"
        @Volatile @JvmStatic var anonKey = "local-anon-key"
        const val BUCKET = "courses"
        const val GUEST = "guest"
    }

    private val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
    private val catalogFile = File(context.filesDir, "catalog.json")
    private val courseDir = File(context.filesDir, "courses")
    private val photoDir = File(context.filesDir, "course-photos")

    @Volatile var session: AuthSession? = prefs.getString("session", null)?.let { runCatching { AuthSession.from(JSONObject(it)) }.getOrNull() }
        private set
    var isGuest: Boolean
        get() = prefs.getBoolean("guest", false)
        set(value) { prefs.edit().putBoolean("guest", value).apply() }

    /**
     * Profiles are kept per owner: the signed-in user's id, or "guest" without a session.
     */
    fun owner(): String = session?.id ?: GUEST

    fun profile(): Profile = prefs.getString("profile:${owner()}", null)
        ?.let { runCatching { Profile.from(JSONObject(it)) }.getOrNull() } ?: Profile()

    fun saveProfile(profile: Profile) = saveProfile(profile, owner())
    private fun saveProfile(profile: Profile, owner: String) { prefs.edit().putString("profile:$owner", profile.json().toString()).apply() }

    fun authenticate(email: String, password: String, signup: Boolean) {
        val body = JSONObject().put("email", email.trim()).put("password", password).toString()
        val reply = JSONObject(String(call("POST", if (signup) "/auth/v1/signup" else "/auth/v1/token?grant_type=password", body, null), Charsets.UTF_8))
        // With e-mail confirmation on, signup answers with the user only and no session.
        if (!reply.has("access_token")) throw ApiError(200, "Revisa tu correo para confirmar la cuenta y después entra.")
        keep(reply)
    }

    fun logoutLocal() { session = null; prefs.edit().remove("session").apply() }

    /**
     * Uploads only while owner is still the signed-in user, so a late upload never lands in
     * another account.
     */
    fun syncProfile(profile: Profile, owner: String) {
        if (session?.id != owner) throw ApiError(401, "La sesión ha cambiado; el perfil sigue en el móvil.")
        val row = JSONObject().put("id", owner).put("data", profile.json())
        authorized("POST", "/rest/v1/profiles?on_conflict=id", row.toString(), mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"))
    }

    /**
     * The profile saved in Supabase wins and is kept on the phone; without one the phone's profile
     * for this owner stays.
     */
    fun pullProfile(): Profile {
        val owner = session?.id ?: return profile()
        val rows = JSONArray(String(authorized("GET", "/rest/v1/profiles?select=data&id=eq.${encode(owner)}"), Charsets.UTF_8))
        val data = rows.optJSONObject(0)?.optJSONObject("data") ?: return profile()
        return Profile.from(data).also { saveProfile(it, owner) }
    }

    fun cachedCatalog(): List<CourseCard> = try { cards(JSONArray(catalogFile.readText())) } catch (_: Exception) { emptyList() }

    fun refreshCatalog(): List<CourseCard> {
        val raw = String(read("/rest/v1/courses?select=*&order=name.asc"), Charsets.UTF_8)
        val cards = cards(JSONArray(raw))
        write(catalogFile, raw.toByteArray(Charsets.UTF_8))
        return cards
    }

    /**
     * A saved file for the card's hash opens without the network; otherwise the file is downloaded,
     * checked against the hash and parsed before it replaces the older versions of the course.
     */
    fun loadCourse(card: CourseCard): CourseModel {
        val hash = card.hash.lowercase()
        val dir = File(courseDir, safe(card.id))
        val saved = File(dir, "${safe(hash)}.golfcampo")
        if (saved.isFile) return CourseModel.parse(saved.readText())
        val bytes = read(storage(card.file))
        if (sha256(bytes) != hash) throw ApiError(422, "El archivo del campo no coincide con el catálogo. Vuelve a intentarlo.")
        val model = CourseModel.parse(String(bytes, Charsets.UTF_8))
        dir.mkdirs()
        write(saved, bytes)
        dir.listFiles()?.filter { it != saved }?.forEach { it.delete() }
        return model
    }

    /**
     * Photos are kept per card revision; without the network the last saved photo is shown.
     */
    suspend fun photo(card: CourseCard): Bitmap? = withContext(Dispatchers.IO) {
        val saved = File(photoDir, "${safe(card.id)}-${card.revision}")
        val bytes = if (saved.isFile) saved.readBytes() else try {
            read(storage(card.photo)).also { fresh ->
                photoDir.mkdirs()
                photoDir.listFiles { f -> f.name.startsWith("${safe(card.id)}-") }?.forEach { it.delete() }
                write(saved, fresh)
            }
        } catch (_: Exception) {
            photoDir.listFiles { f -> f.name.startsWith("${safe(card.id)}-") }?.maxByOrNull { it.lastModified() }?.readBytes()
        }
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    /**
     * One call for every friend action; the reply text is parsed by the caller.
     */
    fun social(action: String, payload: JSONObject): String =
        String(authorized("POST", "/rest/v1/rpc/social", JSONObject().put("action", action).put("payload", payload).toString()), Charsets.UTF_8)

    /**
     * Deletes the account in Supabase, then its session and profile on this phone.
     */
    fun deleteAccount() {
        val owner = session?.id ?: throw ApiError(401, "Inicia sesión para eliminar la cuenta.")
        authorized("POST", "/rest/v1/rpc/delete_account", "{}")
        prefs.edit().remove("profile:$owner").apply()
        logoutLocal()
    }

    private fun keep(reply: JSONObject) {
        val user = reply.getJSONObject("user")
        val next = AuthSession(reply.getString("access_token"), reply.getString("refresh_token"), user.getString("id"), user.optString("email"))
        session = next
        prefs.edit().putString("session", next.json().toString()).apply()
    }

    /**
     * An expired access token is refreshed once and the call retried. A refresh that another call
     * already made is reused.
     */
    private fun authorized(method: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): ByteArray {
        val current = session ?: throw ApiError(401, "Inicia sesión para continuar.")
        return try {
            call(method, path, body, current.access, headers)
        } catch (e: ApiError) {
            if (e.status != 401) throw e
            call(method, path, body, refresh(current).access, headers)
        }
    }

    @Synchronized
    private fun refresh(used: AuthSession): AuthSession {
        session?.takeIf { it.id == used.id && it.access != used.access }?.let { return it }
        val reply = try {
            call("POST", "/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", used.refresh).toString(), null)
        } catch (e: ApiError) {
            if (e.status in 400..499) throw ApiError(401, "La sesión ha caducado. Vuelve a entrar con tu correo.")
            throw e
        }
        // A logout or another sign-in during the refresh keeps its own session.
        if (session != used) throw ApiError(401, "La sesión ha cambiado.")
        keep(JSONObject(String(reply, Charsets.UTF_8)))
        return session!!
    }

    // Catalog, files and photos are public: the user's token when there is one, else the key.
    private fun read(path: String): ByteArray = if (session != null) authorized("GET", path) else call("GET", path, null, null)

    private fun storage(path: String) = "/storage/v1/object/$BUCKET/" + path.trimStart('/').split('/').joinToString("/") { encode(it) }

    private fun call(method: String, path: String, body: String?, token: String?, headers: Map<String, String> = emptyMap()): ByteArray {
        val connection = try { URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection } catch (e: IOException) { throw offline(e) }
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            connection.setRequestProperty("apikey", anonKey)
            connection.setRequestProperty("Authorization", "Bearer ${token ?: anonKey}")
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status in 200..299) return connection.inputStream.use { it.readBytes() }
            val text = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            throw ApiError(status, message(status, text))
        } catch (e: IOException) {
            throw offline(e)
        } finally {
            connection.disconnect()
        }
    }

    private fun offline(e: IOException) = ApiError(0, "No se pudo conectar con el servidor. Comprueba la conexión.").apply { initCause(e) }

    /**
     * GoTrue answers error_code/msg (or error/error_description), PostgREST code/message. Messages
     * raised by our own functions (code P0001) are already in Spanish.
     */
    private fun message(status: Int, text: String): String {
        val j = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
        val code = j.optString("error_code").ifEmpty { j.optString("error") }
        val detail = j.optString("msg").ifEmpty { j.optString("error_description") }.ifEmpty { j.optString("message") }
        return when {
            j.optString("code") == "P0001" && detail.isNotBlank() -> detail
            code == "invalid_credentials" || code == "invalid_grant" || detail.contains("Invalid login credentials") -> "Correo o contraseña incorrectos."
            code == "user_already_exists" || code == "email_exists" || detail.contains("already registered") -> "Ya existe una cuenta con ese correo. Entra con tu contraseña."
            code == "weak_password" -> "La contraseña es demasiado débil."
            code == "email_not_confirmed" -> "Confirma tu correo antes de entrar."
            status == 401 -> "La sesión ha caducado. Vuelve a entrar."
            status == 403 -> "No tienes permiso para esta acción."
            status == 404 -> "No se ha encontrado en el servidor."
            status == 429 -> "Demasiados intentos. Espera un momento."
            status >= 500 -> "El servidor no responde ($status). Vuelve a intentarlo."
            else -> "El servidor ha rechazado la petición ($status)."
        }
    }

    // Rows that CourseCard.from cannot read are skipped.
    private fun cards(rows: JSONArray) = (0 until rows.length()).mapNotNull { runCatching { CourseCard.from(rows.getJSONObject(it)) }.getOrNull() }

    private fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try { stream.write(bytes); atomic.finishWrite(stream) } catch (e: Exception) { atomic.failWrite(stream); throw e }
    }

    private fun safe(value: String) = value.replace(Regex("[^a-zA-Z0-9-]"), "")
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
