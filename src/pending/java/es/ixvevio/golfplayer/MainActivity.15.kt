package es.ixvevio.golfplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * The grooves are drawn in this colour at 60% alpha so they show against the head.
 */

@Composable
fun GolfIcon(kind: String, color: Color, modifier: Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        golfIconDraw(kind, color, this)
    }
}

@Composable
fun ClubDrawing(kind: String, color: Color, modifier: Modifier) {
    androidx.compose.foundation.Canvas(
        modifier.semantics {
            // Any unrecognised kind, including "iron", is described as "Hierro" and drawn by the
            // else branch below, so "wedge" gets its own label but the iron head shape.
            contentDescription = when(kind) {
                "hybrid" -> "Híbrido"
                "wood" -> "Madera"
                "wedge" -> "Wedge"
                "putter" -> "Putter"
                else -> "Hierro"
            }
        }
    ) {
        val w = size.width
        val h = size.height
        // Coordinates are fractions of the canvas, so the drawing scales. On a 100×100 canvas the
        // shaft runs from (62,10) to (43,76), 5.5 wide.
        drawLine(color, Offset(w*.62f,h*.10f), Offset(w*.43f,h*.76f), strokeWidth=w*.055f, cap=StrokeCap.Round)
        // This thicker line over the top of the shaft forms the grip.
        drawLine(color, Offset(w*.62f,h*.10f), Offset(w*.56f,h*.29f), strokeWidth=w*.09f, cap=StrokeCap.Round)
        when(kind) {
            "hybrid" -> drawOval(color, topLeft=Offset(w*.18f,h*.70f), size=Size(w*.42f,h*.23f))
            "wood" -> {
                drawOval(color, topLeft=Offset(w*.12f,h*.66f), size=Size(w*.48f,h*.29f))
            }
            "putter" -> drawRoundRect(color, topLeft=Offset(w*.20f,h*.75f), size=Size(w*.57f,h*.12f), cornerRadius=CornerRadius(w*.04f))
            else -> {
                val head = Path().apply { moveTo(w*.43f,h*.68f); lineTo(w*.64f,h*.82f); lineTo(w*.27f,h*.95f); lineTo(w*.19f,h*.82f); close() }
                drawPath(head, color)
                // Groove lines across the iron/wedge face
                repeat(3) { i -> drawLine(Paper.copy(alpha=.60f), Offset(w*.28f,h*(.81f+i*.035f)), Offset(w*.48f,h*(.77f+i*.035f)), strokeWidth=w*.015f) }
            }
        }
    }
}
