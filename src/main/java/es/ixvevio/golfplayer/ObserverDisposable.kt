package es.ixvevio.golfplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Unregisters the observer when the effect leaves composition.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
