// Stand-in for the local Supabase ("el Supabase local del ordenador") that PlayerRepository talks
// to: GoTrue sign-up, password and refresh-token grants; PostgREST tables profiles and courses and
// the functions social and delete_account; Storage bucket "courses". Users, tokens, rows and
// friends live in memory; the catalog, course files and photos are read from stubs/data.
package es.ixvevio.golfplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStub(private val dataDir: File = File("stubs/data"), val anonKey: String = "local-anon-key") {
    private class User(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray) {
        var alias = ""; var name = ""
    }
    private class Token(val user: String, val expires: Long)
    private class Invite(val from: String, val expires: Long) { var used = false }

    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val access = HashMap<String, Token>()
    private val refresh = HashMap<String, String>()
    private val profiles = HashMap<String, JSONObject>()
    private val friends = HashSet<Pair<String, String>>()
    private val requests = LinkedHashSet<Pair<String, String>>()
    private val blocks = LinkedHashSet<Pair<String, String>>()
    private val invites = HashMap<String, Invite>()
    private val catalog = JSONArray(File(dataDir, "catalog.json").readText())
    private val files = HashMap<String, ByteArray>()
    private var server: HttpServer? = null

    /** Lifetime of new access tokens; a run shortens it to see them expire. */
    @Volatile var accessSeconds = 3600L
    /** Lifetime of invitation links. */
    @Volatile var inviteMillis = 7L * 24 * 3600 * 1000

    init {
        // The catalog's sha256 is that of the file the stub serves, computed here.
        for (i in 0 until catalog.length()) {
            val row = catalog.getJSONObject(i)
            val path = row.getString("file_path")
            files[path] = File(dataDir, path).readBytes()
            files[row.getString("photo_path")] = File(dataDir, row.getString("photo_path")).readBytes()
            row.put("sha256", sha256(files.getValue(path)))
        }
    }

    val port get() = server!!.address.port
    val url get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): SupabaseStub {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() { server?.stop(0); server = null }

    /** Publishes a new version of a course file: new bytes, next revision, new sha256. */
    @Synchronized fun publish(courseId: String, text: String) {
        val row = rows().first { it.getString("id") == courseId }
        val bytes = text.toByteArray(Charsets.UTF_8)
        files[row.getString("file_path")] = bytes
        row.put("revision", row.getLong("revision") + 1).put("sha256", sha256(bytes))
    }

    private fun rows() = (0 until catalog.length()).map { catalog.getJSONObject(it) }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")
    private class Failure(val status: Int, val body: JSONObject) : Exception()

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            synchronized(this) { route(exchange, body) }
        } catch (f: Failure) {
            Reply(f.status, f.body.toString().toByteArray())
        } catch (e: Exception) {
            Reply(500, JSONObject().put("message", e.toString()).toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        if (reply.status == 204) exchange.sendResponseHeaders(204, -1)
        else { exchange.sendResponseHeaders(reply.status, reply.body.size.toLong()); exchange.responseBody.use { it.write(reply.body) } }
        exchange.close()
    }

    private fun json(status: Int, value: Any) = Reply(status, value.toString().toByteArray(Charsets.UTF_8))
    private fun fail(status: Int, code: String, message: String): Nothing = throw Failure(status, JSONObject().put("code", code).put("message", message))
    private fun authFail(status: Int, code: String, message: String): Nothing = throw Failure(status, JSONObject().put("code", status).put("error_code", code).put("msg", message))
    // A message raised by a database function: PostgREST answers 400 with code P0001.
    private fun raise(message: String): Nothing = fail(400, "P0001", message)

    private fun route(exchange: HttpExchange, text: String): Reply {
        if (exchange.requestHeaders.getFirst("apikey") != anonKey) fail(401, "401", "Invalid API key")
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        return when {
            path == "/auth/v1/signup" && exchange.requestMethod == "POST" -> signup(body)
            path == "/auth/v1/token" && exchange.requestMethod == "POST" -> when (query["grant_type"]) {
                "password" -> password(body)
                "refresh_token" -> refreshed(body)
                else -> authFail(400, "validation_failed", "Unsupported grant type")
            }
            // Query parameters such as select, order and filters are ignored, and every row comes
            // back sorted by name. PostgREST applies those parameters, and without an order
            // parameter it leaves the order unspecified.
            path == "/rest/v1/courses" && exchange.requestMethod == "GET" -> { reader(bearer); json(200, JSONArray(rows().sortedBy { it.getString("name") })) }
            path == "/rest/v1/profiles" && exchange.requestMethod == "GET" -> {
                val user = user(bearer)
                // Only an id=eq. filter is read here; any other filter or select parameter is
                // ignored, unlike PostgREST.
                val id = query["id"]?.removePrefix("eq.")
                // Row-level security: a user sees only their own row.
                json(200, JSONArray().apply { if (id == user.id) profiles[id]?.let { put(JSONObject().put("data", it)) } })
            }
            path == "/rest/v1/profiles" && exchange.requestMethod == "POST" -> {
                val user = user(bearer)
                if (body.optString("id") != user.id) fail(403, "42501", "new row violates row-level security policy")
                // Prefer headers are ignored, so an existing row for the user is always replaced.
                // PostgREST instead inserts and reports a conflict on a duplicate primary key
                // unless asked to merge duplicates.
                profiles[user.id] = body.getJSONObject("data")
                Reply(201, ByteArray(0))
            }
            path == "/rest/v1/rpc/social" && exchange.requestMethod == "POST" -> json(200, social(user(bearer), body.getString("action"), body.optJSONObject("payload") ?: JSONObject()))
            path == "/rest/v1/rpc/delete_account" && exchange.requestMethod == "POST" -> { delete(user(bearer)); Reply(204, ByteArray(0)) }
            path.startsWith("/storage/v1/object/courses/") && exchange.requestMethod == "GET" -> {
                reader(bearer)
                val name = path.removePrefix("/storage/v1/object/courses/").split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
                val bytes = files[name] ?: fail(404, "404", "Object not found")
                // The content type is chosen only from a .png suffix, whereas Supabase Storage
                // answers with the type the object was stored with.
                Reply(200, bytes, if (name.endsWith(".png")) "image/png" else "application/octet-stream")
            }
            else -> fail(404, "PGRST000", "Not found")
        }
    }

    // ---- auth ----

    private fun signup(body: JSONObject): Reply {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) authFail(400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) authFail(422, "weak_password", "Password should be at least 6 characters.")
        if (users.values.any { it.email == email }) authFail(422, "user_already_exists", "User already registered")
        val salt = ByteArray(16).also(random::nextBytes)
        val user = User(UUID.randomUUID().toString(), email, salt, hash(password, salt))
        users[user.id] = user
        // Sign-up here always opens a session at once. GoTrue does so only when email confirmation
        // is off; otherwise it returns the user without tokens.
        return session(user)
    }

    private fun password(body: JSONObject): Reply {
        val email = body.optString("email").trim().lowercase()
        val user = users.values.firstOrNull { it.email == email }
        if (user == null || !MessageDigest.isEqual(user.hash, hash(body.optString("password"), user.salt))) authFail(400, "invalid_credentials", "Invalid login credentials")
        return session(user)
    }

    // Refresh tokens are single use: each grant revokes the one it used.
    private fun refreshed(body: JSONObject): Reply {
        // A used refresh token fails at once in this stub, while GoTrue still accepts it within a
        // short reuse interval.
        val id = refresh.remove(body.optString("refresh_token")) ?: authFail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return session(users[id] ?: authFail(400, "user_not_found", "User not found"))
    }

    private fun session(user: User): Reply {
        // The access token is a random string, not a signed JWT as GoTrue issues, so a client that
        // decodes the token to read its claims or expiry would fail against this stub.
        val token = UUID.randomUUID().toString() + UUID.randomUUID()
        val renew = UUID.randomUUID().toString().replace("-", "")
        access[token] = Token(user.id, System.currentTimeMillis() + accessSeconds * 1000)
        refresh[renew] = user.id
        // The reply carries expires_in but no expires_at, which GoTrue's token response also
        // includes.
        return json(200, JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", accessSeconds)
            .put("refresh_token", renew).put("user", JSONObject().put("id", user.id).put("email", user.email)))
    }

    private fun user(bearer: String?): User {
        val token = access[bearer] ?: fail(401, "PGRST301", "JWT invalid")
        if (token.expires <= System.currentTimeMillis()) fail(401, "PGRST301", "JWT expired")
        return users[token.user] ?: fail(401, "PGRST301", "User not found")
    }

    // Public data is read with the anon key alone or a valid user token.
    private fun reader(bearer: String?) { if (bearer != null && bearer != anonKey) user(bearer) }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun delete(user: User) {
        users.remove(user.id)
        profiles.remove(user.id)
        access.values.removeIf { it.user == user.id }
        refresh.values.removeIf { it == user.id }
        listOf(friends, requests, blocks).forEach { set -> set.removeIf { it.first == user.id || it.second == user.id } }
        invites.values.removeIf { it.from == user.id }
    }

    // ---- social ----

    private fun social(me: User, action: String, payload: JSONObject): Any {
        fun other(): User = users[payload.optString("id")]?.takeIf { it.id != me.id } ?: raise("Ese jugador ya no está disponible.")
        fun public() { if (me.alias.isEmpty()) raise("Elige primero tu alias para Amigos.") }
        when (action) {
            "state" -> {}
            "save_profile" -> {
                val alias = payload.optString("alias").trim().removePrefix("@").lowercase()
                val name = payload.optString("name").trim()
                if (!alias.matches(Regex("[a-z0-9_]{3,24}"))) raise("El alias debe tener de 3 a 24 letras, números o guiones bajos.")
                if (name.isEmpty() || name.length > 60) raise("Escribe un nombre de hasta 60 caracteres.")
                if (users.values.any { it.id != me.id && it.alias == alias }) raise("Ese alias ya está en uso.")
                me.alias = alias; me.name = name
            }
            "search" -> {
                public()
                val query = payload.optString("query").trim().removePrefix("@").lowercase()
                if (query.length < 3) raise("Escribe al menos 3 letras del alias o el correo completo.")
                return JSONArray(users.values.filter { it.id != me.id && it.alias.isNotEmpty() && !blockedEither(me.id, it.id) && (it.email == query || it.alias.contains(query)) }
                    .sortedBy { it.alias }.take(20).map { person(me, it) })
            }
            "request" -> {
                public()
                val target = other()
                if (target.alias.isEmpty() || blockedEither(me.id, target.id)) raise("Ese jugador ya no está disponible.")
                if (!friendsWith(me.id, target.id)) {
                    // A request that crosses one from the other player makes them friends.
                    if (requests.remove(target.id to me.id)) befriend(me.id, target.id) else requests += me.id to target.id
                }
            }
            "accept" -> { val target = other(); if (!requests.remove(target.id to me.id)) raise("La solicitud ya no está pendiente."); befriend(me.id, target.id) }
            "decline" -> requests.remove(other().id to me.id)
            "cancel" -> requests.remove(me.id to other().id)
            "remove" -> other().let { friends.remove(me.id to it.id); friends.remove(it.id to me.id) }
            "block" -> other().let { target ->
                friends.remove(me.id to target.id); friends.remove(target.id to me.id)
                requests.remove(me.id to target.id); requests.remove(target.id to me.id)
                blocks += me.id to target.id
            }
            "unblock" -> blocks.remove(me.id to other().id)
            "invite_create" -> {
                public()
                val token = UUID.randomUUID().toString()
                invites[token] = Invite(me.id, System.currentTimeMillis() + inviteMillis)
                return JSONObject().put("token", token)
            }
            "invite_preview" -> return person(me, inviter(me, payload))
            "invite_accept" -> {
                val from = inviter(me, payload)
                invites.getValue(payload.optString("token").lowercase()).used = true
                requests.remove(me.id to from.id); requests.remove(from.id to me.id)
                befriend(me.id, from.id)
            }
            "invite_revoke" -> invites.values.removeIf { it.from == me.id && !it.used }
            else -> raise("Acción no disponible.")
        }
        return state(me)
    }

    private fun inviter(me: User, payload: JSONObject): User {
        val invite = invites[payload.optString("token").lowercase()]
        if (invite == null || invite.used || invite.expires <= System.currentTimeMillis()) raise("La invitación no es válida o ha caducado.")
        if (invite.from == me.id) raise("Es tu propia invitación. Compártela con otra persona.")
        val from = users[invite.from]
        if (from == null || blockedEither(me.id, from.id)) raise("La invitación no es válida o ha caducado.")
        return from
    }

    private fun befriend(a: String, b: String) { friends += (if (a < b) a to b else b to a) }
    private fun friendsWith(a: String, b: String) = (a to b) in friends || (b to a) in friends
    private fun blockedEither(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    private fun person(me: User, user: User): JSONObject {
        val outgoing = (me.id to user.id) in requests
        val status = when {
            (me.id to user.id) in blocks -> "blocked"
            friendsWith(me.id, user.id) -> "friend"
            outgoing || (user.id to me.id) in requests -> "pending"
            else -> "none"
        }
        return JSONObject().put("id", user.id).put("alias", user.alias).put("name", user.name).put("status", status).put("outgoing", outgoing)
    }

    // Friends first, then requests received, then requests sent.
    private fun state(me: User): JSONObject {
        val people = users.values.filter { it.id != me.id && (friendsWith(me.id, it.id) || (it.id to me.id) in requests || (me.id to it.id) in requests) }
            .map { person(me, it) }.sortedWith(compareBy({ if (it.getString("status") == "friend") 0 else if (!it.getBoolean("outgoing")) 1 else 2 }, { it.getString("alias") }))
        val blocked = blocks.filter { it.first == me.id }.mapNotNull { users[it.second] }.map { person(me, it) }
        return JSONObject().put("me", if (me.alias.isEmpty()) JSONObject.NULL else person(me, me)).put("people", JSONArray(people)).put("blocked", JSONArray(blocked))
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/**
 * Runs the stand-ins alone: Supabase on port 54321 (PlayerRepository's default) and Open-Meteo on
 * 54329 unless given as arguments. Stops with Ctrl+C.
 */
fun main(args: Array<String>) {
    val supabase = SupabaseStub().start(args.getOrNull(0)?.toInt() ?: 54321)
    val weather = OpenMeteoStub().start(args.getOrNull(1)?.toInt() ?: 54329)
    println("Supabase stand-in: ${supabase.url} (anon key ${supabase.anonKey})")
    println("Open-Meteo stand-in: ${weather.url}/v1/forecast (wind ${weather.speed} m/s from ${weather.direction}°)")
    Thread.currentThread().join()
}
