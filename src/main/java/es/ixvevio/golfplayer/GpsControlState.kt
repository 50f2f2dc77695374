/*
 * Derives the GPS mode label and whether to center on the player from the map's simulation,
 * session and GPS readiness.
 */
package es.ixvevio.golfplayer

/** GPS control mode and whether the map centers on the player. */
data class GpsControlState(
    val mode: String,
    val centersPlayer: Boolean,
) {
    companion object {
        fun read(map: PlannerMapView): GpsControlState {
            val simulation = map.simulation
            val session = simulation.session
            // A round is ready when one is active or a prepared start is confirmed; a null session
            // makes both checks false.
            val roundReady = session?.activeRound() != null ||
                session?.preparedStart()?.optBoolean("confirmed") == true
            // A fix is assumed while simulating or when simulation is disabled; only otherwise
            // must GPS report ready.
            val fixAvailable = simulation.isSimulated ||
                !simulation.enabled ||
                map.gps.ready()
            return GpsControlState(
                mode = if (simulation.isSimulated) "SIM" else "REAL",
                centersPlayer = roundReady && fixAvailable,
            )
        }
    }
}
