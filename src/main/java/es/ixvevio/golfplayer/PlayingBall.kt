package es.ixvevio.golfplayer

/** Bola elegida en la vuelta y su factor de rodadura. */
enum class PlayingBall(
    val title: String,
    val rollFactor: Double
) {
    HARD("Dura", 1.15),
    MEDIUM("Media", 1.0),
    SOFT("Blanda", 0.85);

    companion object {
        /**
         * Matches the enum name exactly, not the title. Null or unknown values fall back to
         * MEDIUM.
         */
        fun from(value: String?): PlayingBall =
            entries.firstOrNull { it.name == value } ?: MEDIUM
    }
}
