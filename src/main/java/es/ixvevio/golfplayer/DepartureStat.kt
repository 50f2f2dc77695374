/*
 * Usage summary for one club; mean is null when no distances are recorded.
 */
package es.ixvevio.golfplayer

data class DepartureStat(
    val clubId: String, val name: String, val kind: String,
    val uses: Int, val distances: List<Double>
) {
    val mean: Double? get() = distances.takeIf { it.isNotEmpty() }?.average()
}
