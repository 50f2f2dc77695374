/*
 * Holds a golfer's profile settings and converts them to and from org.json objects. json() writes
 * the clubs in ClubOrder order along with most settings. from() reads them back, works out a
 * distance mode for data that lacks one and clears values outside the accepted sets. greenOnly,
 * synced and the three purchase fields are never written, so from() always gives them their
 * defaults.
 */
package es.ixvevio.golfplayer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Profile(
    val name: String = "",
    val handicap: String = "",
    val hand: String = "right",
    val unit: String = "m",
    val clubs: List<Club> = emptyList(),
    val step: Int = 0,
    val completed: Boolean = false,
    val greenOnly: Boolean = false,
    val handleSide: String = "auto",
    val distanceMode: String = "carry",
    val suggestDistances: Boolean = false,
    val distanceReview: Boolean = false,
    val ratingCategory: String = "",
    val preferredTee: String = "",
    val licenseNumber: String = "",
    val ballFlight: String = "",
    // Whether this version of the profile has reached Supabase; it is kept on the phone only.
    val synced: Boolean = false,
    // Short labels of the custom clubs, by club id.
    val tags: Map<String, String> = emptyMap(),
    // Purchase state: nothing grants it, so premium access has already ended.
    val featureUnlocked: Boolean = false,
    val adminUnlocked: Boolean = false,
    val premiumExpiresAtEpochMs: Long = Long.MIN_VALUE
) {
    /**
     * True for an empty or "unspecified" rating category, or for a tee that TeePreference rejects.
     */
    fun needsGameDefaults(): Boolean =
        ratingCategory !in listOf("men", "women") || !TeePreference.valid(preferredTee)

    fun json(): JSONObject = JSONObject()
        .put("name", name).put("handicap", handicap).put("hand", hand).put("unit", unit)
        .put("clubs", JSONArray(ClubOrder.sorted(clubs).map { it.json() })).put("step", step)
        .put("completed", completed).put("handleSide", handleSide)
        .put("distanceMode", distanceMode).put("suggestDistances", suggestDistances)
        .put("distanceReview", distanceReview).put("ratingCategory", ratingCategory)
        .put("preferredTee", preferredTee).put("licenseNumber", licenseNumber)
        .put("ballFlight", ballFlight).put("tags", JSONObject(tags))

    companion object {
        // getJSONObject throws when an entry of "clubs" is not an object, which aborts the whole
        // read.
        @Throws(JSONException::class)
        fun from(j: JSONObject): Profile {
            // A missing array leaves legacy false and no clubs.
            val a = j.optJSONArray("clubs") ?: JSONArray()
            // Data without a distance mode but with stored positive distances is treated as total distances
            val legacy = !j.has("distanceMode") && (0 until a.length()).any {
                // optDouble gives NaN for a missing or non-numeric value, and isFinite drops it.
                val value = a.getJSONObject(it).optDouble("distance")
                value.isFinite() && value > 0
            }
            // For example, clubs [{"distance":150}] with no "distanceMode" give "total", and
            // distanceReview defaults to true. An unknown stored mode such as "roll" becomes
            // "carry".
            val mode = j.optString("distanceMode", if (legacy) "total" else "carry")
                .takeIf { it in listOf("carry", "total") } ?: "carry"
            // Every club is read with the chosen mode before sorting.
            val clubs = ClubOrder.sorted((0 until a.length()).map { ClubDistances.read(a.getJSONObject(it), mode) })
            // step is clamped, so 5 becomes 2. suggestDistances, when absent, falls back to
            // greenOnly or to any automatic club.
            return Profile(
                j.optString("name"), j.optString("handicap"), j.optString("hand", "right"),
                j.optString("unit", "m"), clubs, j.optInt("step").coerceIn(0, 2),
                j.optBoolean("completed"), handleSide = j.optString("handleSide", "auto"),
                distanceMode = mode,
                suggestDistances = j.optBoolean("suggestDistances", j.optBoolean("greenOnly") || clubs.any { it.automatic }),
                distanceReview = j.optBoolean("distanceReview", legacy),
                ratingCategory = j.optString("ratingCategory").takeIf { it in listOf("men", "women", "unspecified") }.orEmpty(),
                preferredTee = j.optString("preferredTee").takeIf(TeePreference::valid).orEmpty(),
                licenseNumber = j.optString("licenseNumber"),
                ballFlight = j.optString("ballFlight").takeIf { id -> BallFlight.entries.any { it.id == id } }.orEmpty(),
                tags = j.optJSONObject("tags")?.let { t -> t.keys().asSequence().associateWith { t.optString(it) } }.orEmpty()
            )
        }
    }
}
