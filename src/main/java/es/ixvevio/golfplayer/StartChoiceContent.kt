/*
 * Lays out a private composable that shows a small caption above one row, which holds an optional
 * marker, the chosen value cut to one line, and a trailing arrow glyph.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * The content of the start choice, which stacks a muted label over a row holding
 * an optional ball marker, the chosen value and a dropdown arrow.
 */
@Composable
private fun StartChoiceContent(label: String, ball: Color?, value: String) {
    Column(
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(label, color = muted, fontSize = 11.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When ball is null no marker is drawn, and because spacedBy only spaces children that
            // exist, the value starts flush left with no empty gap.
            if (ball != null) TeeBall(ball, Modifier.size(18.dp))
            // Weight 1f gives the value all width the marker and arrow leave, which keeps the
            // arrow at the right edge; a long value is cut with an ellipsis on its single line.
            Text(value, modifier = Modifier.weight(1f), color = forest, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("▾", color = muted, fontSize = 13.sp)
        }
    }
}
