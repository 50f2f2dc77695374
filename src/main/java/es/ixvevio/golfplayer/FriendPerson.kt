/*
 * Friend record parsed from JSON: read throws if id, alias or name is missing, while an absent
 * status becomes "none" and an absent outgoing becomes false.
 */
package es.ixvevio.golfplayer

import org.json.JSONObject

data class FriendPerson(
    val id: String,
    val alias: String,
    val name: String,
    val status: String = "none",
    val outgoing: Boolean = false
) {
    companion object {
        fun read(j: JSONObject) = FriendPerson(
            j.getString("id"),
            j.getString("alias"),
            j.getString("name"),
            j.optString("status", "none"),
            j.optBoolean("outgoing")
        )
    }
}
