package es.ixvevio.golfplayer

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Forest is used both for the image placeholder and for the link and arrow text.
 */

// Content of a course tile: the orthophoto header with a gradient and a badge,
// then the course name, par and greens details next to a call-to-action circle.
fun courseTileListColumnContent(bitmapState: MutableState<Bitmap?>, card: CourseCard): @Composable () -> Unit = {
    Column {
        // 1 — Image header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(166.dp)
                .background(Forest),
            contentAlignment = Alignment.TopStart
        ) {
            // The state is read inside the composable lambda, so setting the bitmap later
            // recomposes the header. While it is null, only the Forest background shows under the
            // scrim and badge.
            val img = bitmapState.value
            if (img != null) {
                Image(
                    bitmap = img.asImageBitmap(),
                    contentDescription = "Ortofoto de " + card.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Scrim bottom
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.36f))))
            )
            // Badge
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(13.dp),
                shape = RoundedCornerShape(10.dp),
                color = Color.White.copy(alpha = 0.93f)
            ) {
                // The badge text is fixed and does not depend on the card.
                Text(
                    "EN ACTUALIZACI\u00d3N",
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp
                )
            }
        }

        // 2 — Info
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight makes the text column take the width left in the row, so the arrow circle
            // keeps its natural size at the end.
            Column(Modifier.weight(1f)) {
                Text(
                    card.name,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.5).sp
                )
                Spacer(Modifier.height(6.dp))
                // Par is optional and its " · " separator goes with it, while the greens count is
                // always shown against a fixed 18. For example, par 72 with 11 greens gives "Par
                // 72 · 11/18 greens mapeados", and a null par gives "11/18 greens mapeados".
                val meta = (if (card.par != null) "Par " + card.par + " \u00b7 " else "") + card.greens + "/18 greens mapeados"
                Text(meta, color = Muted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Text("Explorar recorrido", color = Forest, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Surface(
                shape = CircleShape,
                color = Lime
            ) {
                Text(
                    "\u2197",    // ↗
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    fontSize = 19.sp,
                    color = Forest,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
