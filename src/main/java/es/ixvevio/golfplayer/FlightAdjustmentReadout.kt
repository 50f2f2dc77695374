/*
 * Draws a column of tappable rows, one per FlightAdjustmentRow, each with a short label, one
 * equal-width cell per adjustment item whose text shrinks to fit on one line, and an ⓘ marker.
 * Tapping a row passes it to open, and each row gives screen readers a single merged description.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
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

@Composable
internal fun FlightAdjustmentReadout(rows: List<FlightAdjustmentRow>, unit: String, textScale: Float, open: (FlightAdjustmentRow) -> Unit) {
    // The panel height is the ADJUSTMENTS constant in dp multiplied by textScale, so larger text
    // gets a proportionally taller panel.
    Column(Modifier.fillMaxWidth().height(AdjustmentPanelLayout.ADJUSTMENTS.dp * textScale), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        for (row in rows) {
            // When estimate or its club is null, the description reads "sin palo" in place of a
            // club name.
            val d = "${row.label}: ${row.estimate?.club?.name ?: "sin palo"}. ${row.adjustments.items.joinToString(". ") { "${it.label} ${it.value(unit)}: ${it.explanation}" }}"
            // semantics(true) merges the row's children, so d is announced once for the whole row.
            Row(Modifier.fillMaxWidth().height(14.dp * textScale).clickable { open(row) }.semantics(true) { contentDescription = d }, verticalAlignment = Alignment.CenterVertically) {
                // Above a 1.3 text scale, the 46dp label cell shows a short word chosen by
                // prepared instead of row.label.
                Text(if (textScale > 1.3f) { if (row.prepared) "Eleg." else "Sug." } else row.label, Modifier.width(46.dp), color = muted, fontSize = 9.sp, lineHeight = 12.sp, maxLines = 1)
                for (item in row.adjustments.items) {
                    val txt = "${item.label} ${item.value(unit)}"
                    val m = rememberTextMeasurer(); val dns = LocalDensity.current; val base = LocalTextStyle.current.copy(fontWeight = FontWeight.Medium, letterSpacing = 0.sp, lineHeight = 12.sp)
                    // weight(1f) splits the width left after the 46dp label and 12dp marker
                    // equally among the items.
                    BoxWithConstraints(Modifier.weight(1f)) {
                        // Shrink the 10sp text so it fits the available width on one line
                        val available = with(dns) { (maxWidth - 2.dp).toPx() }
                        // coerceAtLeast(1) keeps the ratio below from dividing by zero when the
                        // text measures empty.
                        val width = m.measure(txt, base.copy(fontSize = 10.sp)).size.width.coerceAtLeast(1)
                        // For example, 80px available over 100px measured gives 0.8, so 8sp; the
                        // ratio is capped at 1 (never above 10sp) and floored at 0.10 (1sp).
                        Text(txt, style = base.copy(fontSize = 10.sp * (available / width).coerceIn(.10f, 1f)), softWrap = false, maxLines = 1, color = if (item.metres == null) muted else forest)
                    }
                }
                Text("ⓘ", Modifier.width(12.dp), color = muted, fontSize = 10.sp)
            }
        }
    }
}
