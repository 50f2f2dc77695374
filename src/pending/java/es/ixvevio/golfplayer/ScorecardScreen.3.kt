package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Nine-hole section of the scorecard: its header, one row per hole with its
// score cells, and the totals row below a divider.
@Composable
internal fun ScoreNine(
    holes: List<CardHole>,
    unit: String,
    stable: Boolean,
    teeColor: Color,
    actual: Map<Int, Double>,
    review: (CardHole) -> Unit,
) {
    Column {
        // holes must not be empty, since first() and last() throw otherwise. A section starting at
        // hole 1 is titled as the front nine and any other as the back nine.
        Text(
            if (holes.first().number == 1) "Ida · hoyos ${holes.first().number}–${holes.last().number}"
            else "Vuelta · hoyos ${holes.first().number}–${holes.last().number}",
            modifier = Modifier.padding(12.dp),
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            color = forest,
        )
        ScoreCells(
            listOf("Hoyo", "$unit\noficiales",
                "$unit\nreales",
                "Par", "Hcp", "Golpes",
                if (stable) "Puntos" else "Neto"),
            header = true, teeColor = teeColor)
        holes.forEach { h ->
            Row(
                Modifier.fillMaxWidth()
                    // Even holes get a light stripe
                    .background(if (h.number % 2 == 0) paper.copy(alpha = 0.6f) else Color.White)
                    .semantics { contentDescription = "Hoyo ${h.number}" }
                    .clickable { review(h) }
                    .heightIn(min = 46.dp)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ScoreCell("${h.number}", 0.65f, bold = true,)
                ScoreCell(
                    h.meters?.let {
                        Planner.shown(it, unit).roundToInt().toString()
                    } ?: "—",
                    1.1f, bold = false,)
                // Real lengths are looked up by hole number, so a hole missing from actual shows a
                // dash.
                ScoreCell(
                    actual[h.number]?.let { Planner.shown(it, unit).roundToInt() }
                        ?.toString() ?: "—",
                    1.1f, bold = false,)
                Row(
                    Modifier.weight(0.95f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(h.par?.toString() ?: "—", fontSize = 14.sp, color = forest)
                    // The marker text appears only when HandicapStrokes.stars returns something,
                    // so the par cell otherwise holds just the par.
                    val ghosts = HandicapStrokes.stars(h.received)
                    if (ghosts.isNotEmpty()) Text(ghosts, fontSize = 9.sp, maxLines = 1,
                        color = Color(0xFF8B681A), modifier = Modifier.padding(start = 2.dp))
                }
                ScoreCell(h.strokeIndex?.toString() ?: "—", 0.65f, bold = false,)
                ScoreCell(h.scoreLabel, 1.05f, bold = true,)
                // This column follows the header: points when stable is set, otherwise net shown
                // through ScorecardData.relative.
                ScoreCell(
                    if (stable) h.points?.toString() ?: "—"
                    else h.net?.let { ScorecardData.relative(it) } ?: "—",
                    1.05f, bold = true,)
            }
        }
        HorizontalDivider(color = border)
        // Totals count only eligible holes that have a gross score or were picked up, so unplayed
        // holes leave the gross, points and net totals untouched.
        val counted = holes.filter { it.eligible && (it.gross != null || it.pickedUp) }
        // The Hcp column stays blank in the totals row because stroke indexes are not summed.
        ScoreCells(listOf("Σ",
            ScorecardLengths.sum(holes.map { it.meters }, unit),
            ScorecardLengths.sum(holes.map { actual[it.number] }, unit),
            scoreNineSumOrDash(holes.map { it.par }),
            "", scoreNineSumOrDash(counted.map { it.gross }),
            if (stable) scoreNineSumOrDash(counted.map { it.points })
            else if (counted.isNotEmpty() && counted.all { it.net != null })
                ScorecardData.relative(counted.sumOf { it.net!! }) else "—"),
            header = true, teeColor = null)
    }
}
