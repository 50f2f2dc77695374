/*
 * Holds the player's flight and roll options and stores the toggles and ball in private shared
 * preferences. It also derives the settings actually used by gating each option on a feature
 * switch.
 */
package es.ixvevio.golfplayer

import android.content.Context

data class FlightRollSettings(
    val enabled: Boolean = false,
    val wind: Boolean = false,
    val elevation: Boolean = false,
    val rollSlope: Boolean = true,
    val groundSpeed: Double = 0.5,
    val rough: Boolean = true,
    val ball: PlayingBall = PlayingBall.MEDIUM
) {
    /**
     * Each toggle survives only if its feature is on. When its switch is off, the ground speed
     * falls back to 0.5 and the ball to MEDIUM; otherwise the ground speed is normalized.
     */
    fun effective(features: FeatureSwitches): FlightRollSettings = copy(
        enabled = enabled && features.isEnabled(PlayerFeature.FLIGHT_ROLL),
        wind = wind && features.isEnabled(PlayerFeature.WIND_ADJUSTMENT),
        elevation = elevation && features.isEnabled(PlayerFeature.ELEVATION_ADJUSTMENT),
        rollSlope = rollSlope && features.isEnabled(PlayerFeature.ROLL_SLOPE),
        rough = rough && features.isEnabled(PlayerFeature.ROUGH_ROLL),
        groundSpeed = if (features.isEnabled(PlayerFeature.GROUND_CONDITIONS)) {
            GroundSpeed.normalized(groundSpeed)
        } else 0.5,
        ball = if (features.isEnabled(PlayerFeature.PLAYING_BALL)) ball else PlayingBall.MEDIUM
    )

    /**
     * Ground speed is not written, and a leftover playingIntent key is removed; apply writes
     * asynchronously.
     */
    fun save(context: Context) {
        context.getSharedPreferences("flight-roll-preview", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled)
            .putBoolean("wind", wind)
            .putBoolean("elevation", elevation)
            .putBoolean("rollSlope", rollSlope)
            .putBoolean("rough", rough)
            .putString("playingBall", ball.name)
            .remove("playingIntent")
            .apply()
    }

    companion object {
        /**
         * Defaults match the constructor; ground speed is not read, so it keeps 0.5.
         */
        fun read(context: Context): FlightRollSettings {
            val prefs = context.getSharedPreferences("flight-roll-preview", Context.MODE_PRIVATE)
            return FlightRollSettings(
                enabled = prefs.getBoolean("enabled", false),
                wind = prefs.getBoolean("wind", false),
                elevation = prefs.getBoolean("elevation", false),
                rollSlope = prefs.getBoolean("rollSlope", true),
                rough = prefs.getBoolean("rough", true),
                ball = PlayingBall.from(prefs.getString("playingBall", null))
            )
        }
    }
}
