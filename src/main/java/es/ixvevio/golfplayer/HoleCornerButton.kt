/*
 * Draws a clickable tab for jumping to a neighbouring hole, shaped as a rounded wedge that is
 * mirrored horizontally for the previous-hole side. The shape is remembered per direction, the
 * height grows with textScale, and the label shows the hole number with an arrow pointing the way
 * of travel.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HoleCornerButton(
    hole: Int,
    previous: Boolean,
    textScale: Float,
    modifier: Modifier,
    click: () -> Unit
) {
    // Keyed on previous, so the path object is rebuilt only when the direction flips; the actual
    // size is supplied to the lambda at layout time.
    val shape = remember(previous) {
        GenericShape { size, _ ->
            val left = previous
            val width = size.width
            val height = size.height
            // Mirrors x for the next-hole variant: with a width of 100, edge(13f) is 13 when
            // previous and 87 otherwise.
            fun edge(value: Float) = if (left) value else width - value
            moveTo(edge(0f), height * 0.15f)
            quadraticTo(edge(0f), 0f, edge(width * 0.13f), 0f)
            // A long curve from the top of the near side sweeps down to meet the far side at 78%
            // of the height, so the far edge ends up shorter than the near edge.
            cubicTo(edge(width * 0.72f), 0f, edge(width * 0.98f), height * 0.43f, edge(width), height * 0.78f)
            quadraticTo(edge(width), height, edge(width * 0.85f), height)
            lineTo(edge(width * 0.12f), height)
            quadraticTo(edge(0f), height, edge(0f), height * 0.82f)
            close()
        }
    }
    Surface(
        onClick = click,
        modifier = modifier
            .height((38 * textScale).dp)
            .semantics { contentDescription = "Ir al hoyo $hole" },
        shape = shape,
        color = forest,
        contentColor = Color.White
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = if (previous) 0.dp else 8.dp, end = if (previous) 8.dp else 0.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Hoyo", color = lime, fontSize = 10.sp, lineHeight = 12.sp)
            Text(
                if (previous) "‹ $hole" else "$hole ›",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
