package es.ixvevio.golfplayer

/** Result of evaluating a Stableford card. */
data class GameCard(
    val holes: List<CardHole>,
    val playing: Int?,
    val issue: String?,
    val index: Double?,
    val rating: Double?,
    val slope: Double?,
    val allowance: Int,
    val adjustmentNote: String?,
) {
    /**
     * A hole counts once it is eligible and has a gross score or was picked up, so a picked-up
     * hole counts without a gross score.
     */
    val counted get() = holes.filter { it.eligible && (it.gross != null || it.pickedUp) }
    /** Net score. Null unless there are counted holes and every one has a net score. */
    val net get() = counted.takeIf { it.isNotEmpty() && it.all { h -> h.net != null } }
        ?.sumOf { it.net!! }
    /** Total points. Null unless there are counted holes and every one has points. */
    val points get() = counted.takeIf { it.isNotEmpty() && it.all { h -> h.points != null } }
        ?.sumOf { it.points!! }

    /** True while any counted hole is not yet reviewed. */
    val provisional get() = counted.any { !it.reviewed }
}
