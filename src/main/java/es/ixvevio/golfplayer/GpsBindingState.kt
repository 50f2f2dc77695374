/*
 * Immutable value: an active flag, an integer epoch, and a warm flag defaulting to false.
 */
package es.ixvevio.golfplayer

data class GpsBindingState(
    val active: Boolean,
    val epoch: Int,
    val warm: Boolean = false,
)
