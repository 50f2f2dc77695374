package es.ixvevio.golfplayer

import org.json.JSONObject

/**
 * carryDistance defaults to distance, so a club built with only a distance gets it as carry.
 * totalDistance stays null.
 */
data class Club @JvmOverloads constructor(
    val id: String,
    val name: String,
    val kind: String,
    val distance: Double? = null,
    val automatic: Boolean = false,
    val carryDistance: Double? = distance,
    val totalDistance: Double? = null,
    val nfcTagId: String? = null,
    val rolloutEstimate: String? = null,
) {
    /**
     * The club's code, as the map labels it: "iron7" becomes "H7", "wood3" "M3", "hybrid4" "Hy4",
     * the driver "D"; any other club shows its name cut to 5 characters.
     */
    val short: String
        get() = when {
            id == "driver" -> "D"
            id.startsWith("iron") -> "H" + id.substring(4)
            id.startsWith("wood") -> "M" + id.substring(4)
            id.startsWith("hybrid") -> "Hy" + id.substring(6)
            else -> name.take(5)
        }

    /**
     * Nulls are written as JSONObject.NULL, so every key is present. read therefore always takes
     * the carry/total path for this output.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("kind", kind)
        .put("distance", distance ?: JSONObject.NULL)
        .put("automatic", automatic)
        .put("carryDistance", carryDistance ?: JSONObject.NULL)
        .put("totalDistance", totalDistance ?: JSONObject.NULL)
        .put("nfcTagId", nfcTagId ?: JSONObject.NULL)
        .put("rolloutEstimate", rolloutEstimate ?: JSONObject.NULL)
}
