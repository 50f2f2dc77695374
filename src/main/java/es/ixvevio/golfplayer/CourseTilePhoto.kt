/*
 * Fetches the photo for a course card through the repository's photo call; the result may be null.
 */
package es.ixvevio.golfplayer

import android.graphics.Bitmap

internal suspend fun loadCoursePhoto(repo: PlayerRepository, card: CourseCard): Bitmap? {
    return repo.photo(card)
}
