/*
 * Three flight heights; fromEstimate maps exactly "v1:" plus an id, such as "v1:high", to its
 * entry, and anything else, including null, to null.
 */
package es.ixvevio.golfplayer

enum class BallFlight(val id: String, val title: String) {
    LOW("low", "Baja"),
    MEDIUM("medium", "Media"),
    HIGH("high", "Alta");

    companion object {
        fun fromEstimate(value: String?) = entries.firstOrNull { value == "v1:${it.id}" }
    }
}
