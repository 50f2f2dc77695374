package es.ixvevio.golfplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class MapScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Stops lifecycle events reaching the observer once the effect leaves composition.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
