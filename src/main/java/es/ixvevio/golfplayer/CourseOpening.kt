/*
 * Opens a course, preferring the refreshed catalog's card with the same id. It falls back to the
 * requested card when the refresh fails, or when reading an updated card fails. Each fallback
 * carries a notice for the user, and cancellation is always rethrown.
 */
package es.ixvevio.golfplayer

import java.util.concurrent.CancellationException

object CourseOpening {
    fun load(
        requested: CourseCard,
        refresh: () -> List<CourseCard>?,
        read: (CourseCard) -> CourseModel
    ): OpenedCourse {
        val catalog = try {
            refresh()
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            null
        }
        val selected = catalog?.firstOrNull { it.id == requested.id } ?: requested
        return try {
            OpenedCourse(
                selected,
                read(selected),
                catalog,
                if (catalog == null)
                    "No se pudo comprobar si hay actualizaciones. Estás usando la versión guardada del campo."
                else
                    ""
            )
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            // Equal hashes mean no update was picked, so reading the requested card again would
            // only repeat the failure.
            if (selected.hash == requested.hash) throw failure
            OpenedCourse(
                requested,
                read(requested),
                catalog,
                "No se pudo descargar la actualización. Estás usando la versión guardada del campo."
            )
        }
    }
}
