package es.ixvevio.golfplayer

data class GroundRollEstimate(
    val distance: Double,
    val baseline: Double,
    /** Distancia que produciría la misma velocidad sobre terreno plano. */
    val flatDistance: Double,
    val slopePercent: Double? = null,
    val limited: Boolean = false,
    val note: String? = null,
    val roughApplied: Boolean = false,
) {
    /**
     * Rolled distance relative to baseline; 1.0 when baseline is about zero, so it never divides
     * by it.
     */
    val factor: Double
        get() = if (baseline > 1e-5) distance / baseline else 1.0
}
