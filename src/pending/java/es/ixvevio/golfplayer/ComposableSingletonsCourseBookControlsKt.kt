package es.ixvevio.golfplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Small lime icon: a horizontal bar with a vertical stem below it and a dot above it.
 */
internal val lambda434221031: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(24.dp)) {
            // All coordinates are fractions of the canvas size, so the icon scales with it; at
            // 24dp the bar sits at y = 7.2dp, from x = 4.8dp to 19.2dp.
            drawLine(
                color = lime,
                start = Offset(size.width * 0.2f, size.height * 0.3f),
                end = Offset(size.width * 0.8f, size.height * 0.3f),
                strokeWidth = 3.dp.toPx(),
            )
            // The stem starts at the bar's midpoint at the same height, so the two strokes join
            // with no gap.
            drawLine(
                color = lime,
                start = Offset(size.width * 0.5f, size.height * 0.3f),
                end = Offset(size.width * 0.5f, size.height * 0.9f),
                strokeWidth = 2.dp.toPx(),
            )
            // A 4dp radius around a centre at 3.36dp puts the dot's top about 0.64dp above the
            // canvas edge.
            drawCircle(
                color = lime,
                radius = 4.dp.toPx(),
                center = Offset(size.width * 0.5f, size.height * 0.14f),
            )
        }
    }

internal val lambda1087077150: @Composable () -> Unit = {
        LocationGlyph(lime)
    }

/**
 * The RowScope receiver lets these lambdas fill slots that take row content.
 */
internal val lambda1696638126: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

internal val lambda880896251: @Composable RowScope.() -> Unit = {
        Text("×", fontSize = 22.sp)
    }

internal val lambda676129380: @Composable RowScope.() -> Unit = {
        Text("Configurar distancias")
    }

internal val lambda135699874: @Composable RowScope.() -> Unit = {
        Text("Seguir sin sugerencias")
    }

internal val lambda500416829: @Composable () -> Unit = {
        Text("Añade tus distancias")
    }

internal val lambda1917281572: @Composable () -> Unit = {
        Text(
            "Añade al menos una distancia válida a tu bolsa. El libro utiliza los mismos palos y distancias guardados que la partida.",
        )
    }
