/*
 * Shows a tappable header strip with distances from the plan's first point to the near edge,
 * middle and far edge of the current green. GreenDistanceHeaderData.read builds the labels and
 * distances from a PlannerMapView, and the composable draws one cell per label, filled in by
 * value. Screen readers get a single description built by details. A missing distance shows as a
 * dash, and each value's font shrinks so the value fits its cell.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun GreenDistanceHeader(data: GreenDistanceHeaderData, unit: String, textScale: Float, modifier: Modifier = Modifier, open: () -> Unit) {
    // The whole surface is one click target, and with merged semantics it is also one
    // accessibility node that reads out every label and value.
    Surface(
        modifier.clickable(onClick = open).semantics(mergeDescendants = true) { contentDescription = data.details(unit) },
        RoundedCornerShape(16.dp), paper.copy(alpha = .95f), shadowElevation = 2.dp) {
        // Row height and divider height scale with textScale, and the weight(1f) cells split the
        // width equally. The number of cells follows labels, not metres.
        Row(Modifier.fillMaxWidth().height((50f * textScale).dp).padding(horizontal = 5.dp), verticalAlignment = Alignment.CenterVertically) { for (i in data.labels.indices) {
            if (i > 0) VerticalDivider(Modifier.height((24f * textScale).dp), color = border.copy(alpha = .5f))
            BoxWithConstraints(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                val measurer = rememberTextMeasurer(); val density = LocalDensity.current; val baseStyle = LocalTextStyle.current.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp, lineHeight = 20.sp)
                // The value is measured once at 16sp, with 4dp held back as margin.
                // coerceAtLeast(1) keeps the division below from dividing by zero when the
                // measured width is zero.
                val textValue = data.value(i, unit); val availableWidth = with(density) { (maxWidth - 4.dp).toPx() }; val measuredWidth = measurer.measure(textValue, style = baseStyle.copy(fontSize = 16.sp)).size.width.coerceAtLeast(1)
                // Shrink the value text so it fits the cell, never growing past 16sp
                val fontSize = (availableWidth / measuredWidth).coerceIn(0.1f, 1f) * 16f
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(data.labels[i], color = muted, fontSize = 9.sp, lineHeight = 12.sp, softWrap = false, maxLines = 1)
                    Text(textValue, color = forest, style = baseStyle.copy(fontSize = fontSize.sp), softWrap = false, maxLines = 1)
                } } } }
    }
}

/** Distances from the start of the plan to the green: entry, centre or flag, back. */
data class GreenDistanceHeaderData(val labels: List<String>, val metres: List<Double?>) {
    /**
     * A null entry, or an index past the end of metres, gives a dash. Otherwise the metres pass
     * through Planner.shown for the unit, are rounded and get the unit appended, so a shown value
     * of 143.6 with "m" becomes "144 m".
     */
    fun value(index: Int, unit: String): String =
        metres.getOrNull(index)?.let { "${Planner.shown(it, unit).roundToInt()} $unit" } ?: "—"

    fun details(unit: String): String =
        "Distancias al green: " + labels.indices.joinToString(" · ") { "${labels[it]} ${value(it, unit)}" }

    companion object {
        /** Null while the plan has no start or the hole no green. */
        fun read(map: PlannerMapView): GreenDistanceHeaderData? {
            // The first plan point is the origin for all three distances.
            val origin = map.plan.firstOrNull() ?: return null
            val green = map.course.green(map.hole) ?: return null
            // Near and far come only from this call, so a null result leaves the first and last
            // cells as dashes.
            val bounds = ContourMeasure.bounds(origin, green.points, true)
            // A set flagPosition is used before the course centre. The middle label is chosen from
            // manualFlag.
            val middle = map.flagPosition ?: map.course.center(map.hole)
            return GreenDistanceHeaderData(
                listOf("Entrada", if (map.manualFlag) "Bandera" else "Centro", "Fondo"),
                listOf(bounds?.near, middle?.let { CourseMath.distance(origin, it) }, bounds?.far)
            )
        }
    }
}
