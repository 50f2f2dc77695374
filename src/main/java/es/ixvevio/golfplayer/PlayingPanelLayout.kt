/*
 * Places a panel just above a fixed-height fan centred vertically in the available height.
 */
package es.ixvevio.golfplayer

object PlayingPanelLayout {
    const val FAN_HEIGHT = 416f
    const val GAP = 8f

    fun top(height: Float, panelHeight: Float): Float {
        val centredTop = (height - FAN_HEIGHT) / 2f
        // For height 1000 and panel 200, the centred top is 292 and the result is 84; a taller
        // panel clamps to GAP.
        return maxOf(GAP, centredTop - panelHeight - GAP)
    }
}
