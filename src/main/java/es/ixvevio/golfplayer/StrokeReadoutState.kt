/*
 * Holds what a stroke readout shows, and works out from those values whether its action is
 * available and what the action button says.
 */
package es.ixvevio.golfplayer

data class StrokeReadoutState(
    val visible: Boolean,
    val hasShot: Boolean,
    val live: Boolean,
    val distance: String,
    val preparedName: String?,
    val issue: String,
    val gpsLabel: String?,
    val walking: Boolean,
    val lastClubName: String?,
    val lastClubKind: String?
) {

    // Se puede actuar durante un paseo o cuando no hay ningún aviso pendiente.
    val actionEnabled: Boolean get() = walking || issue.isEmpty()

    /**
     * Walking comes first. Only two exact issue texts get their own label; any other issue falls
     * back to the default label, even though the action is then disabled.
     */
    val actionLabel: String
        get() = when {
            walking -> "Detener paseo"
            issue == "Afinando precisión…" -> "Afinando…"
            issue == "Elige un palo" -> "Elige un palo"
            else -> "Golpear aquí"
        }
}
