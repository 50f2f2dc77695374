package es.ixvevio.golfplayer

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Draws the line icon for the given kind; any unknown kind gets the flag.
private fun DrawScope.drawGolfIcon(kind: String, color: Color) {
    val w = size.width; val h = size.height
    // All sizes are fractions of the draw area, and the stroke scales with width, so outlines keep
    // their proportion at any icon size.
    val stroke = Stroke(width = w * 0.075f)
    when (kind) {
        "friends" -> {
            // dos cabezas y dos hombros
            drawCircle(color, radius = w * 0.14f, center = Offset(w * 0.35f, h * 0.28f), style = stroke)
            drawCircle(color, radius = w * 0.12f, center = Offset(w * 0.75f, h * 0.35f), style = stroke)
            drawArc(color, 180f, 180f, false, topLeft = Offset(w * 0.06f, h * 0.52f),
                size = Size(w * 0.58f, h * 0.65f), style = stroke)
            // The sweep from 240° to 360° draws only the right third of the upper half, a shorter
            // shoulder than the full 180° arc above.
            drawArc(color, 240f, 120f, false, topLeft = Offset(w * 0.48f, h * 0.57f),
                size = Size(w * 0.48f, h * 0.55f), style = stroke)
        }
        "card" -> {
            drawRoundRect(color, topLeft = Offset(w * 0.05f, h * 0.16f),
                size = Size(w * 0.90f, h * 0.67f), cornerRadius = CornerRadius(w * 0.12f, w * 0.12f), style = stroke)
            // No style is given, so this circle is filled, unlike the outlined frame.
            drawCircle(color, radius = w * 0.12f, center = Offset(w * 0.29f, h * 0.43f),
            )
            drawLine(color, Offset(w * 0.53f, h * 0.40f), Offset(w * 0.79f, h * 0.40f), strokeWidth = w * 0.06f)
            drawLine(color, Offset(w * 0.53f, h * 0.60f), Offset(w * 0.71f, h * 0.60f), strokeWidth = w * 0.06f)
        }
        "stats" -> {
            val bw = w * 0.18f
            // tres barras crecientes: altura 0.28 -> 0.50 -> 0.72
            for (i in 0..2) {
                val left = w * 0.12f + i * (w * 0.29f)
                val top = h * (0.62f - i * 0.22f)
                // The top drops by 0.22 as the height grows by 0.22, so every bar's bottom sits at
                // 0.90h. Left edges fall at 0.12w, 0.41w and 0.70w.
                val barH = h * (0.28f + i * 0.22f)
                drawRoundRect(color, topLeft = Offset(left, top), size = Size(bw, barH),
                    cornerRadius = CornerRadius(w * 0.04f, w * 0.04f))
            }
        }
        else -> {
            // hoyo (suelo)
            drawOval(color, topLeft = Offset(w * 0.06f, h * 0.73f), size = Size(w * 0.83f, h * 0.19f), style = stroke)
            // mástil
            drawLine(color, Offset(w * 0.38f, h * 0.10f), Offset(w * 0.38f, h * 0.82f), strokeWidth = w * 0.07f)
            // banderín
            val path = Path().apply {
                moveTo(w * 0.38f, h * 0.10f)
                lineTo(w * 0.86f, h * 0.29f)
                lineTo(w * 0.38f, h * 0.47f)
                close()
            }
            // With no style the pennant is filled solid. It starts at the mast top, at 0.38w and
            // 0.10h.
            drawPath(path, color)
        }
    }
}
