package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


@Composable
fun EmptyStatisticsScreen() {
    // The scroll modifier comes before the padding, so the 26 dp inset scrolls with the content
    // instead of staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Eyebrow("Tu evolución")
        Heading("Cada vuelta,\nun poco mejor.", "Aquí entenderás tu juego con claridad.")
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = Forest,
        ) {
            // The card has no content of its own, so this spacer sets its 145 dp height; without
            // it the Surface would collapse to zero height.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(145.dp),
            )
        }
        // Placeholder tiles, two per row, with no values yet.
        listOf(
            listOf(
                "Greens en regulación",
                "Calles alcanzadas",
            ),
            listOf(
                "Putts por hoyo",
                "Recuperaciones",
            ),
        ).forEach { labels ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                labels.forEach { label ->
                    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(18.dp), color = Color.White) {
                        Column(Modifier.padding(18.dp)) {
                            // A dash stands in for the value, since none is computed yet.
                            Text("—", color = Forest, fontSize = 31.sp)
                            Text(label, color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
                        }
                    }
                }
            }
        }
        Info("Estamos construyendo esta pantalla. La planificación del mapa no registra golpes ni genera estadísticas.")
    }
}
