/*
 * Bundles an opened course's card, its model, an optional catalog and a note.
 */
package es.ixvevio.golfplayer

data class OpenedCourse(
    val card: CourseCard,
    val course: CourseModel,
    val catalog: List<CourseCard>?,
    val note: String
)
