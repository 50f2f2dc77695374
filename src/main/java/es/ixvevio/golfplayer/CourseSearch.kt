/*
 * Ranks course names against a search query and measures how far a card is from a position. Names
 * and queries are folded to lowercase letters, digits and spaces, then compared with the spaces
 * removed. A lower rank is a better match, and null means no match.
 */
package es.ixvevio.golfplayer

import java.text.Normalizer

object CourseSearch {
    fun normalize(value: String): String =
        Normalizer.normalize(
            value.lowercase(),
            Normalizer.Form.NFD
        ).replace(Regex("\\p{M}+"), "").replace(Regex("[^a-z0-9]+"), " ").trim()

    /**
     * Returns 0 for a prefix, 1 for a substring and 2 when the query's letters appear in order. A
     * near match within the edit tolerance returns 4 or 5. For example, "valderama" against
     * "Valderrama" is an in-order match, so it returns 2.
     */
    fun score(name: String, query: String): Int? {
        val course = normalize(name)
        val needle = normalize(query).replace(" ", "")
        val compact = course.replace(" ", "")
        if (needle.isEmpty()) return 0
        if (compact.contains(needle)) return if (compact.startsWith(needle)) 0 else 1
        // One- or two-character queries match only as substrings.
        if (needle.length <= 2) return null
        var position = 0
        compact.forEach { if (position < needle.length && it == needle[position]) position++ }
        if (position == needle.length) return 2
        val tolerance = if (needle.length >= 7) 2 else 1
        // Primera fila a cero: la consulta puede coincidir con cualquier tramo del nombre.
        val previous = IntArray(compact.length + 1)
        needle.forEachIndexed { needleIndex, expected ->
            val current = IntArray(compact.length + 1)
            current[0] = needleIndex + 1
            compact.forEachIndexed { courseIndex, actual ->
                current[courseIndex + 1] = minOf(
                    current[courseIndex] + 1,
                    previous[courseIndex + 1] + 1,
                    previous[courseIndex] + if (expected == actual) 0 else 1
                )
            }
            current.copyInto(previous)
        }
        // The smallest value in the last row is the fewest edits that match the query against any
        // stretch of the name. It is at least 1 here, because a zero would already have matched as
        // a substring.
        val distance = previous.minOrNull() ?: needle.length
        return if (distance <= tolerance) distance + 3 else null
    }

    /**
     * The cards whose name matches the query, each with its rank; a blank region keeps every
     * region.
     */
    fun filtered(cards: List<CourseCard>, region: String, query: String) =
        cards.mapNotNull { card -> score(card.name, query)?.let { card to it } }
            .filter { region.isBlank() || it.first.region == region }

    fun km(card: CourseCard, position: DoubleArray?) =
        if (position != null && card.longitude != null && card.latitude != null) {
            CourseMath.distance(position, doubleArrayOf(card.longitude, card.latitude)).div(1000.0)
        } else null
}
