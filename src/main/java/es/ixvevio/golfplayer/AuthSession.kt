/*
 * Holds four session strings and converts them to and from a JSONObject under matching keys, so
 * from reads back what json writes.
 */
package es.ixvevio.golfplayer

import org.json.JSONObject

data class AuthSession(val access: String, val refresh: String, val id: String, val email: String) {
    fun json(): JSONObject = JSONObject().put("access", access).put("refresh", refresh).put("id", id).put("email", email)
    companion object { fun from(j: JSONObject) = AuthSession(j.getString("access"), j.getString("refresh"), j.getString("id"), j.getString("email")) }
}
