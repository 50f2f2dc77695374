package es.ixvevio.golfplayer

import android.graphics.Bitmap
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Tile with a lazily loaded photo and the course name, par and greens; tapping it calls open.
 */
@Composable
fun CourseTile(card: CourseCard, repo: PlayerRepository, open: () -> Unit) {
    // Keyed on the hash, so a new card starts at null and never briefly shows the previous card's
    // image.
    val bitmap = remember(card.hash) { mutableStateOf<Bitmap?>(null) }
    // A hash change cancels the old load. The photo is read and decoded off the main thread.
    LaunchedEffect(card.hash) {
        bitmap.value = loadCoursePhoto(repo, card)
    }
    Surface(onClick = open, shape = RoundedCornerShape(24.dp), color = Color.White, shadowElevation = 1.dp, content = courseTileListColumnContent(bitmap, card))
}
