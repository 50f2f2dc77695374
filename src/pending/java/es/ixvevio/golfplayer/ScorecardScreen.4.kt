package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null stroke index or received count is spoken as "sin datos", so the description always names
 * every field.
 */
private fun SemanticsPropertyReceiver.holeSemantics(hole: CardHole) {
    val strokeIndex = hole.strokeIndex?.toString() ?: "sin datos"
    val received = hole.received?.toString() ?: "sin datos"
    contentDescription =
        "Hoyo ${hole.number}, ${hole.scoreLabel} golpes, hándicap de hoyo $strokeIndex, $received golpes de ventaja"
}

// The sum is shown only when every hole has a value; otherwise a dash.
private fun sumOrDash(values: List<Int?>): String =
    values.takeIf { it.isNotEmpty() && it.all { value -> value != null } }
        ?.filterNotNull()
        ?.sum()
        ?.toString()
        ?: "—"

/**
 * Must be placed inside a Row. The weight is relative to the sibling cells, not an absolute width.
 */
@Composable
private fun RowScope.ScoreCell(value: String, weight: Float, bold: Boolean = false) {
    Text(
        value,
        modifier = Modifier.weight(weight),
        color = forest,
        fontSize = 13.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ScoreCells(values: List<String>, header: Boolean, teeColor: Color? = null) {
    // One weight per column. Values must have at most seven entries or widths[i] throws, and
    // shorter lists leave the remaining weights unused.
    val widths = listOf(0.65f, 1.1f, 1.1f, 0.95f, 0.65f, 1.05f, 1.05f)
    Row(
        Modifier.fillMaxWidth().background(lime.copy(alpha = 0.5f)).padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        values.forEachIndexed { i, s ->
            Column(
                Modifier.weight(widths[i]),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header rows use smaller text (10sp against 13sp) but keep the same column
                // widths, so headers line up with the values below.
                Text(
                    s,
                    color = forest,
                    fontSize = (if (header) 10 else 13).sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // The tee colour swatch goes only under the second column, and is skipped when no
                // colour is given.
                if (i == 1 && teeColor != null) {
                    Box(
                        Modifier
                            .padding(top = 4.dp)
                            .width(25.dp)
                            .height(4.dp)
                            .background(teeColor, RoundedCornerShape(2.dp))
                            .border(0.5.dp, muted.copy(0.5f), RoundedCornerShape(2.dp))
                    )
                }
            }
        }
    }
}
