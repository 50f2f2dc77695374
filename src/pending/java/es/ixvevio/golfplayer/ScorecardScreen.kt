package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs

// Result, handicap summary and tee line of a scorecard.
@Composable
private fun ScorecardContent(
    card: GameCard,
    stableford: Boolean,
    config: JSONObject
) {
    Column(
        Modifier.fillMaxWidth().padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (stableford) "PUNTOS STABLEFORD" else "RESULTADO NETO",
                    color = lime,
                    fontSize = 10.sp,
                    letterSpacing = 1.sp
                )
                Text(
                    if (stableford) card.points?.let { "$it puntos" } ?: "—"
                    else card.net?.let {
                        // The sign of net picks the word, and only the magnitude is printed: -3
                        // reads "3 abajo", 2 reads "2 arriba" and 0 reads "Al par". A missing
                        // result shows a dash.
                        if (it == 0) "Al par" else "${abs(it)} ${if (it > 0) "arriba" else "abajo"}"
                    } ?: "—",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(
            "${card.counted.size} hoyos con resultado${if (card.provisional) " · provisional" else ""}",
            color = lime,
            fontSize = 12.sp
        )
        HorizontalDivider(color = lime.copy(alpha = 0.25f))
        HandicapSummaryLine("Hándicap exacto", ScorecardData.handicapLabel(card.index))
        // The playing handicap is widened to Double to share the label formatter with the exact
        // index. Null stays null.
        HandicapSummaryLine("Hándicap de juego", ScorecardData.handicapLabel(card.playing?.toDouble()))
        HandicapSummaryLine("Porcentaje aplicado", "${card.allowance} %")
        Text(
            "El hándicap de juego ya incluye este porcentaje.",
            color = lime,
            fontSize = 10.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tee colour and the tee name read the same teeSet key, so the ball and the label
            // match.
            TeeBall(
                ScorecardData.teeColor(config, config.optString("teeSet")),
                Modifier.size(22.dp)
            )
            Text(
                "${ScorecardData.teeName(config, config.optString("teeSet"))} · ${
                    ScorecardData.categoryName(config.optString("category"))
                }",
                color = Color.White,
                fontSize = 12.sp
            )
        }
    }
}

// Saves a copy of the config with the chosen mode; on failure the error text is shown.
private fun saveScorecardMode(
    session: SimulationSession,
    roundId: String,
    config: JSONObject,
    id: String,
    notice: (String) -> Unit,
    onSaved: () -> Unit
) {
    try {
        // The config is copied through its JSON text so the caller's object is not changed, and
        // put replaces any earlier mode. If the save throws, onSaved is skipped.
        session.saveScorecard(roundId, JSONObject(config.toString()).put("mode", id))
        onSaved()
    } catch (e: Exception) {
        // An exception without a message still shows a fallback text.
        notice(e.message ?: "No se pudo guardar")
    }
}
