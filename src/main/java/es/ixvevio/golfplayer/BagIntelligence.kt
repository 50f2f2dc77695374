package es.ixvevio.golfplayer

import kotlin.math.roundToInt

/**
 * The bag's hit rate: valid impacts over the times each club was taken. It is a premium
 * calculation, and the profile keeps no count of taken clubs or impacts yet, so until there is one
 * there is no rate ("Registra algunas tiradas para calcularlo").
 */
object BagIntelligence {
    @Suppress("UNUSED_PARAMETER")
    fun catchRate(profile: Profile, premium: Boolean): Double? = null

    /**
     * Example: 0.734 gives "73 %".
     */
    fun percentLabel(rate: Double): String = "${(rate * 100).roundToInt()} %"
}
