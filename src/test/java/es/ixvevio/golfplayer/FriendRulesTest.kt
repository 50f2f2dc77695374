/*
 * Unit checks for two friend rules, called directly with no Android runtime. friendActions turns a
 * person's status, and whether this account sent the request, into an ordered list of action keys.
 * FriendLinks turns a token into a link and back, normalises typed aliases and validates them.
 */
package es.ixvevio.golfplayer

import org.junit.Assert.assertEquals
import org.junit.Test

class FriendRulesTest {
    @Test fun actionsFollowStatusAndWhoAsked() {
        // Only the action keys are compared, so labels can change without touching this test.
        // outgoing separates a request this account sent (cancel only) from one it received
        // (accept, decline, block).
        fun actions(status: String, outgoing: Boolean = false) = friendActions(FriendPerson("1", "eva", "Eva", status, outgoing)).map { it.first }
        assertEquals(listOf("remove", "block"), actions("friend"))
        assertEquals(listOf("cancel"), actions("pending", outgoing = true))
        assertEquals(listOf("accept", "decline", "block"), actions("pending"))
        assertEquals(listOf("unblock"), actions("blocked"))
        assertEquals(listOf("request", "block"), actions("none"))
    }

    @Test fun linksCarryOnlyAWellFormedToken() {
        val token = "0f8e2c1a-3b4d-4e5f-8a9b-0c1d2e3f4a5b"
        assertEquals(token, FriendLinks.token(FriendLinks.link(token)))
        // The token is matched without regard to case and comes back lowercase, so the uppercased
        // link still yields the original token.
        assertEquals(token, FriendLinks.token("golfatlas://friend/${token.uppercase()}"))
        listOf("https://invites.example:443/invite/$token", "https://eve@invites.example/invite/$token",
            "https://otro.example/invite/$token", "https://invites.example/invite/1234", null).forEach {
            assertEquals(null, FriendLinks.token(it))
        }
        // The leading @ and the surrounding spaces are dropped, and the result is lowercased.
        assertEquals("ana_golf", FriendLinks.alias(" @Ana_Golf "))
        // "an" is too short and "ana golf" contains a space, so only the first alias passes.
        assertEquals(listOf(true, false, false), listOf("@Ana_Golf", "an", "ana golf").map(FriendLinks::validAlias))
    }
}
