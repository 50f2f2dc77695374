package es.ixvevio.golfplayer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the tee ball: a filled body, an outline ring, a grid of dimples and a highlight.
private fun drawTeeBall(tee: Color, draw: DrawScope) {
    // Radius is 0.46 of the shorter side, so a 100px box gives r = 46 and leaves room for the
    // outer half of the 1dp ring stroke.
    val r = draw.size.minDimension * 0.46f
    // Body
    draw.drawCircle(tee, r, draw.center)

    // Outline ring
    val ring = forest.copy(alpha = 0.25f)
    draw.drawCircle(ring, r, draw.center, style = Stroke(width = with(draw) { 1.dp.toPx() }))

    // Inner dimples (3x3 grid around the center)
    for (j in -1..1) {
        for (i in -1..1) {
            if (i * i + j * j >= 3) continue
            val dim = forest.copy(alpha = 0.18f)
            // A 0.45r step puts even diagonal dimples about 0.64r out, inside the body.
            draw.drawCircle(dim, r * 0.08f, draw.center + Offset(i * r * 0.45f, j * r * 0.45f))
        }
    }

    // Small highlight
    val hi = Color.White.copy(alpha = 0.6f)
    // Negative offsets move up and left, since y grows downward.
    draw.drawCircle(hi, r * 0.16f, draw.center + Offset(-r * 0.28f, -r * 0.36f))
}
