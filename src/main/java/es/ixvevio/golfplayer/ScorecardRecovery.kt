/*
 * Completes a saved scorecard snapshot with the course's published card data while keeping every
 * value the snapshot already holds. resolve works on a deep copy and leaves snapshots from another
 * course alone. It fills hole pars, merges the strokeIndexes and meters arrays slot by slot, and
 * reconciles the ratings, holeVariants and tees lists by identity fields. The helpers share one
 * rule: write only where the target is absent or JSON null. Any write sets a shared changed flag,
 * which marks the result with completedFromCourse.
 */
package es.ixvevio.golfplayer

import org.json.JSONArray
import org.json.JSONObject

object ScorecardRecovery {
    /**
     * Round-trips JSON containers through their text so the inserted value is a separate copy, and
     * later edits on either side do not reach the other.
     */
    private fun copyValue(value: Any): Any = when (value) {
        is JSONObject -> JSONObject(value.toString())
        is JSONArray -> JSONArray(value.toString())
        else -> value
    }

    private fun fillMissing(target: JSONObject, key: String, value: Any?): Boolean =
        if (target.isNull(key) && value != null && value != JSONObject.NULL) {
            target.put(key, copyValue(value))
            true
        } else false

    private fun mergeArray(card: JSONObject, source: JSONObject, key: String): Boolean {
        var changed = false
        // The target array is created even when the source has none, so the saved card gains the
        // key either way.
        val target = card.optJSONArray(key) ?: JSONArray().also { card.put(key, it) }
        val incoming = source.optJSONArray(key) ?: return false
        for (index in 0 until incoming.length()) {
            when {
                // An empty slot, including one past the target's end, takes a copy of the incoming
                // entry; a filled slot is kept as it is.
                target.isNull(index) && !incoming.isNull(index) -> {
                    target.put(index, copyValue(incoming.get(index)))
                    changed = true
                }
                // For meters, an existing hole row gains only the tee lengths it lacks; other keys
                // merge no deeper than the slot.
                key == "meters" -> {
                    val row = target.optJSONObject(index) ?: continue
                    val source = incoming.optJSONObject(index) ?: continue
                    val keys = source.keys()
                    while (keys.hasNext()) {
                        val tee = keys.next()
                        if (fillMissing(row, tee, source.opt(tee))) changed = true
                    }
                }
            }
        }
        return changed
    }

    // Fills fields missing from the saved snapshot with the course's published data without overwriting saved values.
    fun resolve(snapshot: JSONObject, course: CourseModel): JSONObject {
        val saved = JSONObject(snapshot.toString())
        // A snapshot for a different course comes back as an unchanged copy, while one without
        // courseId is still completed.
        if (snapshot.has("courseId") && snapshot.optString("courseId") != course.id) return saved
        var changed = false
        val card = saved.optJSONObject("courseCard") ?: JSONObject().also { saved.put("courseCard", it) }
        val source = course.holesCard ?: JSONObject()
        val holes = saved.optJSONArray("courseHoles") ?: JSONArray().also { saved.put("courseHoles", it) }
        repeat(18) { index ->
            val number = index + 1
            // For each of the 18 holes, the par comes from the course hole whose number matches,
            // falling back to the hole at the same position.
            val row = holes.optJSONObject(index) ?: JSONObject().put("number", number).also { holes.put(index, it) }
            val updated = ScorecardData.objects(course.holes).firstOrNull { it.optInt("number") == number }
                ?: course.holes?.optJSONObject(index)
            if (fillMissing(row, "par", updated?.opt("par"))) changed = true
        }
        if (mergeArray(card, source, "strokeIndexes")) changed = true
        if (mergeArray(card, source, "meters")) changed = true
        val rows = listOf(
            "ratings" to listOf("teeSetId", "category", "scope"),
            "holeVariants" to listOf("teeSetId", "category"),
            "tees" to listOf("id"),
        )
        for ((rowName, identity) in rows) {
            val target = card.optJSONArray(rowName) ?: JSONArray().also { card.put(rowName, it) }
            for (updated in ScorecardData.objects(source.optJSONArray(rowName))) {
                val update = JSONObject(updated.toString())
                // Published variant arrays are first overwritten, wherever ScorecardData resolves
                // a value, by the par or stroke index that the original snapshot gives for this
                // variant's category and tee set. The tee set defaults to the snapshot's teeSet.
                if (rowName == "holeVariants") listOf("pars", "strokeIndexes").forEach { field ->
                    update.optJSONArray(field)?.let { values ->
                        val selected = JSONObject(snapshot.toString()).put("category", update.optString("category"))
                        val teeSet = update.optString("teeSetId").ifBlank { snapshot.optString("teeSet") }
                        repeat(18) { index ->
                            (if (field == "pars") ScorecardData.par(selected, index + 1, teeSet)
                            else ScorecardData.strokeIndex(selected, index + 1, teeSet))?.let { values.put(index, it) }
                        }
                    }
                }
                fun same(item: JSONObject) = identity.all { field -> item.opt(field) == update.opt(field) }
                val matches = ScorecardData.objects(target).filter(::same)
                when {
                    // A row with no identity match is appended; several matches are ambiguous and
                    // left untouched.
                    matches.isEmpty() -> target.put(update).also { changed = true }
                    matches.size > 1 -> Unit
                    else -> {
                        val row = matches.single()
                        val fields = when (rowName) {
                            "ratings" -> listOf("courseRating", "slopeRating")
                            "holeVariants" -> listOf("pars", "strokeIndexes")
                            else -> listOf("name", "color")
                        }
                        fields.forEach { field ->
                            val existing = row.optJSONArray(field)
                            val published = update.optJSONArray(field)
                            // Variant arrays merge per hole, filling only null entries; other
                            // fields, or a variant that lacks the array, are filled whole through
                            // fillMissing.
                            if (rowName == "holeVariants" && existing != null && published != null) {
                                repeat(published.length()) { index ->
                                    if (existing.isNull(index) && !published.isNull(index)) {
                                        existing.put(index, published.opt(index))
                                        changed = true
                                    }
                                }
                            }
                            else if (fillMissing(row, field, update.opt(field))) changed = true
                        }
                    }
                }
            }
        }
        if (changed) saved.put("completedFromCourse", true)
        return saved
    }
}
