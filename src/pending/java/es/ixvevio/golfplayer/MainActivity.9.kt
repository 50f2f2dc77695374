package es.ixvevio.golfplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tile with a lazily decoded preview image and the course name and author; tapping it calls open.
 */
@Composable
fun CourseTile(card: CourseCard, repo: PlayerRepository, open: () -> Unit) {
    // Keyed on the hash, so a new card starts at null and never briefly shows the previous card's
    // image.
    var bitmap by remember(card.hash) { mutableStateOf<Bitmap?>(null) }
    // A hash change cancels the old load. Decoding runs on the IO dispatcher, off the main thread.
    LaunchedEffect(card.hash) {
        bitmap = withContext(Dispatchers.IO) { loadCourseBitmap(repo, card) }
    }
    Surface(onClick = open, shape = RoundedCornerShape(24.dp), color = Color.White, shadowElevation = 1.dp) {
        courseTileContent(bitmap, card)
    }
}

@Composable
private fun courseTileContent(bitmap: Bitmap?, card: CourseCard) {
    Column {
        Box(Modifier.fillMaxWidth().height(148.dp).background(Color(0xffe5e7eb)), contentAlignment = Alignment.Center) {
            // Spinner until the preview has been decoded
            bitmap?.let { b -> Image(b.asImageBitmap(), card.preview.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(148.dp)) }
                ?: CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp, color = AccentGreen)
        }
        Column(Modifier.padding(14.dp)) {
            Text(card.preview.name, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(card.preview.author, color = Shade, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * Any failure, including an undecodable image, gives null. A null preview or failed decode leaves
 * the tile showing its spinner, since null is never replaced.
 */
private fun loadCourseBitmap(repo: PlayerRepository, card: CourseCard): Bitmap? =
    runCatching {
        // Text that is not valid Base64 is passed to the decoder as its raw bytes instead of
        // failing outright.
        card.preview.previewJpeg?.let { raw ->
            val bytes = runCatching { Base64.decode(raw, Base64.DEFAULT) }.getOrElse { raw.toByteArray() }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }.getOrNull()
