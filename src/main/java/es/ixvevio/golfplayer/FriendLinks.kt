/*
 * Extracts the hex token from friend-invite links in two URI forms, rebuilds the https link from a
 * token, and normalizes and checks user aliases.
 */
package es.ixvevio.golfplayer

import java.net.URI
import java.util.Locale

object FriendLinks {
    const val HOST = "invites.example"
    private val tokenPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    // Accepts https://HOST/invite/<token> or golfatlas://friend/<token>; returns null for anything else.
    fun token(value: String?): String? = runCatching {
        val uri = URI(value ?: return null)
        val raw = when {
            // Everything after /invite/, including any further path segments, is taken as the
            // token, so extra segments fail the pattern.
            uri.scheme == "https" &&
                uri.host == HOST &&
                uri.rawUserInfo == null &&
                uri.port == -1 &&
                uri.path.startsWith("/invite/") -> uri.path.removePrefix("/invite/")
            uri.scheme == "golfatlas" &&
                uri.host == "friend" &&
                uri.rawUserInfo == null -> uri.path.removePrefix("/")
            else -> return null
        }.lowercase(Locale.ROOT)
        raw.takeIf { it.matches(tokenPattern) }
    }.getOrNull()

    fun link(token: String): String = "https://$HOST/invite/$token"
    fun alias(value: String): String = value.trim().removePrefix("@").lowercase(Locale.ROOT)
    fun validAlias(value: String): Boolean = alias(value).matches(Regex("[a-z0-9_]{3,24}"))
}
