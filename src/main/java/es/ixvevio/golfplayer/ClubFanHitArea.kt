/*
 * Hit-tests a point against a panel plus an ellipse clipped to a fan rectangle, with offsets
 * scaled by the fan's height.
 */
package es.ixvevio.golfplayer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

object ClubFanHitArea {
    fun contains(point: Offset, panel: Rect, fan: Rect, right: Boolean): Boolean {
        if (panel.contains(point)) return true
        if (fan.width <= 0f || fan.height <= 0f || !fan.contains(point)) return false
        val scale = fan.height / PlayingPanelLayout.FAN_HEIGHT
        val left = if (right) 22f * scale else -fan.width + 8f * scale
        val halfWidth = (fan.width * 2f - 30f * scale) / 2f
        val halfHeight = (fan.height - 6f * scale) / 2f
        // The ellipse is almost twice the fan's width and centred just past the fan's edge on the
        // side given by right.
        val x = (point.x - fan.left - left - halfWidth) / halfWidth
        val y = (point.y - fan.center.y) / halfHeight
        return x * x + y * y <= 1f
    }
}
