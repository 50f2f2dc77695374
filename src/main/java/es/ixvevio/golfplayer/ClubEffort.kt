/*
 * Compares the distance to cover with a club's usual distance and draws that ratio as a dial. read
 * and prepared get the club and ratio from the flight estimate when flight is enabled, or else
 * measure between map points and let forClub divide. ClubEffort turns the ratio into a percent, a
 * label, a fill level and a colour, and ClubEffortDial only reads those values, fits the label and
 * fills twenty arc segments.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Relación entre la distancia que hay que cubrir y la del palo elegido. */
data class ClubEffort(val club: Club?, val ratio: Double?) {
    /**
     * Rounds to the nearest whole percent, e.g. ratio 0.955 gives 96.
     */
    val percent: Int? get() = ratio?.let { (it * 100).roundToInt() }

    val description: String
        get() { return when (percent ?: return "—") {
            in Int.MIN_VALUE..79 -> "Muy suave"
            in 80..90 -> "Suave"
            in 91..97 -> "Un poco suave"
            in 98..100 -> "Normal"
            in 101..110 -> "Fuerte"
            else -> "Fuera de alcance"
        } }

    /**
     * Maps ratios 0.8 to 1.0 onto 0 to 1 for the dial fill, so 0.9 gives 0.5 and anything at or
     * below 0.8 shows empty.
     */
    val progress: Float? get() = ratio?.let { ((it - 0.8) / 0.2).coerceIn(0.0, 1.0).toFloat() }
    val overRange: Boolean get() = (percent ?: 0) > 100
    val ink: Color get() = if (overRange) Color(0xFFA448DB) else effortInk(ratio ?: 0.0)

    /**
     * True only when this effort has a club whose id differs from the suggestion's, including when
     * the suggestion has no club.
     */
    fun differsFrom(suggestion: ClubEffort) = club != null && club.id != suggestion.club?.id

    companion object {
        fun read(map: PlannerMapView): ClubEffort {
            if (map.flight.enabled()) {
                val estimate = map.flight.estimate(map.selected, false)
                return ClubEffort(estimate?.club, estimate?.ratio)
            }
            val destination = map.readoutDestination()
            // A distance exists only when a destination is shown and the measurements are ready;
            // otherwise the ratio ends up null.
            val distance = destination?.takeIf { map.measurements.ready() }
                ?.let { CourseMath.distance(map.measurements.origin(), it) }
            return forClub(map.readoutClub(), distance)
        }

        @JvmStatic
        fun prepared(map: PlannerMapView): ClubEffort {
            if (map.flight.enabled()) {
                val estimate = map.flight.estimate(1, true)
                return ClubEffort(estimate?.club, estimate?.ratio)
            }
            val club = map.simulation.preparedClub
            // Measures from the simulated position while the simulation runs, else from the first
            // plan point, to the second plan point.
            val from = if (map.simulation.enabled) map.simulation.position else map.plan.getOrNull(0)
            val to = map.plan.getOrNull(1)
            // The !! operators rely on CourseMath.valid having accepted both points.
            val distance = if (CourseMath.valid(from) && CourseMath.valid(to)) CourseMath.distance(from!!, to!!) else null
            return forClub(club, distance)
        }

        /**
         * Ratio is target over club distance, e.g. 135 m with a 150 m club gives 0.9, 90 percent,
         * "Suave"; it is null for a putter, a club without a positive finite distance, or a
         * missing, non-finite or negative target.
         */
        fun forClub(club: Club?, distance: Double?) = ClubEffort(
            club,
            club?.distance?.takeIf { it.isFinite() && it > 0 && club.kind != "putter" }
                ?.let { if (distance != null && distance.isFinite() && distance >= 0) distance / it else null },
        )
    }
}

/**
 * Four colour bands split at 0.86, 0.90 and 0.96; the dial also calls this per segment.
 */
private fun effortInk(ratio: Double) = when {
    ratio <= 0.86 -> Color(0xFF548454)
    ratio <= 0.90 -> Color(0xFFA78A28)
    ratio <= 0.96 -> Color(0xFFD2832C)
    else -> Color(0xFFC65340)
}

/** Esfera con el esfuerzo de swing del palo sugerido. */
@Composable
fun ClubEffortDial(
    effort: ClubEffort,
    label: String = "Palo sugerido",
    showPercentage: Boolean = false,
    explain: () -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        // Floored at 1 so the dial grows with larger text but never shrinks below its base height.
        val scale = density.fontScale.coerceAtLeast(1f)
        val dialWidth = minOf(maxWidth, 136.dp)
        val shortLabel = when (effort.description) {
            "Fuera de alcance" -> "Fuera de\nalcance"
            "Un poco suave" -> "Un poco\nsuave"
            else -> effort.description
        }
        val measurer = rememberTextMeasurer()
        val availableTextWidth = with(density) { (dialWidth - 14.dp).toPx() }
        val textStyle = LocalTextStyle.current.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
        )
        val textOptions = when {
            "\n" in shortLabel && showPercentage -> listOf(10, 9)
            "\n" in shortLabel -> listOf(12, 11, 10)
            else -> listOf(13, 12, 11, 10)
        }
        // Takes the largest candidate whose measured width fits inside the dial minus 14 dp,
        // falling back to the smallest.
        val textSize = textOptions.firstOrNull { size ->
            measurer.measure(shortLabel, textStyle.copy(fontSize = size.sp)).size.width <= availableTextWidth
        } ?: textOptions.last()
        Column(
            Modifier
                .width(dialWidth)
                .clickable(enabled = effort.ratio != null, onClick = explain)
                .semantics(mergeDescendants = true) {
                    contentDescription = "$label: ${effort.club?.name ?: "sin palo"}, ${effort.description}" +
                        (if (showPercentage) effort.percent?.let { ", $it por ciento de distancia habitual" }.orEmpty() else "") +
                        (if (effort.overRange) ", por encima de tu distancia habitual" else "")
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                label,
                color = muted,
                fontSize = 10.sp,
                lineHeight = 13.sp,
                maxLines = 1,
            )
            Box(Modifier.fillMaxWidth().height(40.dp * scale), contentAlignment = Alignment.BottomCenter) {
                Canvas(Modifier.width(minOf(dialWidth, 110.dp)).fillMaxHeight()) {
                    val stroke = 3.5.dp.toPx()
                    val inset = stroke / 2f + 2.dp.toPx()
                    // The ellipse is twice the available height tall with its top at the inset, so
                    // its centre lies on the bottom edge and only the upper half shows.
                    val arcSize = Size(size.width - inset * 2f, (size.height - inset) * 2f)
                    val topLeft = Offset(inset, inset)
                    // Twenty 6-degree dashes every 9 degrees cover the upper half from 181.5 to
                    // 358.5 degrees, left to right.
                    repeat(20) { index ->
                        val start = 181.5f + index * 9f
                        drawArc(
                            color = border,
                            startAngle = start,
                            sweepAngle = 6f,
                            useCenter = false,
                            topLeft = topLeft,
                            size = arcSize,
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                        // Each segment fills its share of progress times 20, e.g. progress 0.5
                        // fills segments 0 to 9 and leaves the rest empty; a fraction gives a
                        // partial dash.
                        val p = ((effort.progress ?: 0f) * 20f - index).coerceIn(0f, 1f)
                        if (p > 0f) {
                            drawArc(
                                color = if (effort.overRange) effort.ink else effortInk(0.80 + (index + 1) * 0.01),
                                startAngle = start,
                                sweepAngle = 6f * p,
                                useCenter = false,
                                topLeft = topLeft,
                                size = arcSize,
                                style = Stroke(width = stroke, cap = StrokeCap.Round),
                            )
                        }
                    }
                    // A positive ratio at or below 0.8 fills no segment, so a dot at the arc's
                    // left end still marks it.
                    if ((effort.ratio ?: 0.0) > 0.0 && (effort.progress ?: 0f) == 0f) {
                        drawCircle(effort.ink, stroke / 2f, Offset(inset, size.height - inset))
                    }
                }
                Column(Modifier.padding(bottom = 1.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        shortLabel,
                        color = if (effort.ratio == null) muted else effort.ink,
                        style = textStyle.copy(
                            fontSize = textSize.sp,
                            lineHeight = (textSize + 1).sp,
                        ),
                        maxLines = 2,
                        softWrap = false,
                    )
                    if (showPercentage && effort.percent != null) {
                        Text(
                            "${effort.percent} %",
                            color = muted,
                            fontSize = 10.sp,
                            lineHeight = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The content slot sits under the dial, inside the same clickable area and merged
            // semantics.
            content()
        }
    }
}
