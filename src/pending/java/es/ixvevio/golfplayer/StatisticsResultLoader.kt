package es.ixvevio.golfplayer

import android.content.Context

import androidx.compose.runtime.MutableState

// Sé quién es el dueño y si es demo.
private class StatisticsResultLoader(
    private val context: Context,
    private val vm: PlayerState,
    private val simulated: MutableState<Boolean>
) {
    /**
     * The owner and the demo flag are read again on every call.
     */
    fun load(): SimulationHistory =
        readSimulationShots(context, vm.repo.owner(), vm.cards, simulated.value)
}
