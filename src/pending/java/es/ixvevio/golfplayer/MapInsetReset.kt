package es.ixvevio.golfplayer

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, the notice inset is cleared and the map redrawn.
 */
private class MapInsetReset(private val mapView: PlannerMapView) : DisposableEffectResult {
    override fun dispose() {
        mapView.noticeInset = 0f
        mapView.invalidate()
    }
}
