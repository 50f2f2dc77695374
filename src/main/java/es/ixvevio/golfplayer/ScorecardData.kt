/*
 * Turns a course's card data and a round's recorded shots into a scoring card with per-hole par,
 * stroke index, handicap strokes received, net result and points. create and forRound build a JSON
 * configuration snapshot that copies the course card and holes, and forRound attaches it to the
 * round once. card reads that snapshot through variant, rating, par and strokeIndex, which prefer
 * tee- and category-specific data before falling back to general course data. Per-hole tee
 * overrides in the round can mix tees, and mixed tees or an incomplete rating switch the playing
 * handicap to a simpler formula.
 */
package es.ixvevio.golfplayer

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

object ScorecardData {
    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    fun objects(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
    fun number(value: Any?): Double? = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }
    /**
     * Only whole numbers inside the range pass: 4.0 gives 4, while 4.5 or 7 (for 3..6) give null.
     */
    fun integer(value: Any?, range: IntRange): Int? { val n = number(value) ?: return null; return n.toInt().takeIf { n == floor(n) && it in range } }
    fun index(text: String): Double? {
        // A comma is accepted as the decimal separator, and a leading plus marks a plus handicap,
        // which is stored negative, so "+2,5" becomes -2.5.
        val clean = text.trim().replace(',', '.'); val value = clean.toDoubleOrNull() ?: return null
        return (if (clean.startsWith("+")) -abs(value) else value).takeIf { it.isFinite() && it in -10.0..54.0 }
    }
    /**
     * Negative indexes print with a plus sign, so -2.5 shows as plus 2.5 in the default locale's
     * format.
     */
    fun handicapLabel(value: Double?) = value?.let { if (it < 0) "+${decimal(-it)}" else decimal(it) } ?: "—"
    fun decimal(value: Double) = if (value == floor(value)) value.toInt().toString() else "%.1f".format(Locale.getDefault(), value)
    fun relative(value: Int) = when { value > 0 -> "+$value"; value == 0 -> "E"; else -> "−${-value}" }
    fun scopeHoles(scope: String) = when (scope) { "front" -> (1..9).toList(); "back" -> (10..18).toList(); else -> (1..18).toList() }
    /**
     * Nine-hole play halves the index, and the result rounds half up. For example, index 18, slope
     * 130, rating 72.0, par 72, 18 holes and allowance 100 give 18*130/113 = 20.708, and
     * floor(20.708 + 0.5) = 21.
     */
    fun playing(index: Double, slope: Double, rating: Double, par: Int, holes: Int, allowance: Int): Int {
        val course = if (holes == 9) .5 else 1.0
        val exact = index * course * slope / 113.0 + rating - par
        return floor(exact * allowance / 100.0 + .5).toInt()
    }
    /**
     * Strokes are spread by rank, the hardest hole first. Handicap 22 over 18 holes gives whole 1
     * and extra 4, so ranks 1 to 4 receive 2. A plus handicap of -2 gives back one stroke on ranks
     * 17 and 18.
     */
    fun received(handicap: Int, rank: Int, holes: Int): Int {
        val whole = abs(handicap) / holes; val extra = abs(handicap) % holes
        return if (handicap >= 0) whole + if (rank <= extra) 1 else 0 else -(whole + if (rank > holes - extra) 1 else 0)
    }
    /**
     * Points are floored at zero: par 4 with 1 stroke received and gross 5 gives 4+2+1-5 = 2.
     */
    fun points(par: Int, gross: Int, received: Int) = max(0, par + 2 + received - gross)

    @JvmStatic
    fun create(course: CourseModel, index: String, tee: String): JSONObject {
        // The toString round trip makes an independent copy, so later edits to the card leave the
        // course model untouched.
        val card = JSONObject((course.holesCard ?: JSONObject()).toString())
        // When the card lists no tees, one tee entry is built for each distinct tee set found
        // among the tee features.
        if (objects(card.optJSONArray("tees")).isEmpty()) card.put("tees", JSONArray(course.features
            .filter { it.type == "tee" && !it.set.isNullOrBlank() }.distinctBy { it.set }
            .map { JSONObject().put("id", it.set).put("name", course.teeName(it)).put("color", it.color) }))
        // The category is filled in only when this tee's ratings name exactly one category.
        // Otherwise it is left empty.
        val ratings = objects(card.optJSONArray("ratings")).filter { it.optString("teeSetId") == tee }
        return JSONObject().put("version", 1).put("courseId", course.id).put("teeSet", tee)
            .put("category", ratings.map { it.optString("category") }.distinct().singleOrNull() ?: "")
            .put("scope", "all").put("allowance", 100).put("mode", "net")
            .put("handicapIndex", index(index) ?: JSONObject.NULL)
            .put("courseCard", JSONObject(card.toString()))
            .put("courseHoles", JSONArray((course.holes ?: JSONArray()).toString()))
            .put("capturedAt", System.currentTimeMillis())
    }
    /**
     * An existing scorecard on the round is returned as it is. Otherwise a copy of prepared, or a
     * new card for the round's tee (or the given tee if that is blank), is stored on the round.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun forRound(round: JSONObject, course: CourseModel, prepared: JSONObject?, index: String, tee: String): JSONObject =
        round.optJSONObject("scorecard") ?: (if (prepared != null) JSONObject(prepared.toString())
        else create(course, index, round.optString("teeSet").ifBlank { tee })).also { round.put("scorecard", it) }

    fun tees(config: JSONObject) = objects(config.optJSONObject("courseCard")?.optJSONArray("tees"))
    /**
     * An unknown id falls back to the id itself, and a blank id falls back to a fixed label.
     */
    fun teeName(config: JSONObject, id: String): String = tees(config).firstOrNull { it.optString("id") == id }?.optString("name") ?: id.ifBlank { "Sin barras" }
    fun teeColor(config: JSONObject, id: String): Color {
        val hex = tees(config).firstOrNull { it.optString("id") == id }?.optString("color")
        // A missing or malformed color string makes parseColor throw, and fixed colors by id are
        // used instead.
        return try { Color(AndroidColor.parseColor(hex)) } catch (e: Exception) { when (id) { "red" -> Color(0xFFD96B59); "blue" -> Color(0xFF6494C2); "white" -> Color.White; "yellow" -> Color(0xFFE8C84F); else -> Color(0xFFB8C8B0) } }
    }
    fun categories(config: JSONObject) = objects(config.optJSONObject("courseCard")?.optJSONArray("ratings")).map { it.optString("category") }.distinct()
    fun categoryName(id: String) = when (id) { "men" -> "Masculina"; "women" -> "Femenina"; "unspecified" -> "Sin categoría indicada"; else -> "Elegir categoría" }
    /**
     * Variants must match the category. A variant for the exact tee wins over generic ones with a
     * null teeSetId, and an ambiguous result gives null.
     */
    fun variant(config: JSONObject, tee: String): JSONObject? = objects(config.optJSONObject("courseCard")?.optJSONArray("holeVariants"))
        .filter { it.optString("category") == config.optString("category") && (it.isNull("teeSetId") || it.optString("teeSetId") == tee) }
        .let { candidates -> candidates.filter { it.optString("teeSetId") == tee }.ifEmpty { candidates }.singleOrNull() }
    fun rating(config: JSONObject): JSONObject? {
        // A manual rating applies only while its tee, category and scope match the current config.
        // Otherwise exactly one course rating must match.
        config.optJSONObject("manualRating")?.takeIf { listOf("teeSet", "category", "scope").all { key -> it.optString(key) == config.optString(key) } }?.let { return it }
        return objects(config.optJSONObject("courseCard")?.optJSONArray("ratings")).filter {
            it.optString("teeSetId") == config.optString("teeSet") && it.optString("category") == config.optString("category") && it.optString("scope") == config.optString("scope")
        }.singleOrNull()
    }
    /**
     * Holes are 1-based, while the JSON arrays are 0-based.
     */
    fun par(config: JSONObject, hole: Int, tee: String) = integer(variant(config, tee)?.optJSONArray("pars")?.opt(hole - 1), 3..6)
        ?: integer(config.optJSONArray("courseHoles")?.optJSONObject(hole - 1)?.opt("par"), 3..6)
    fun strokeIndex(config: JSONObject, hole: Int, tee: String) = integer(variant(config, tee)?.optJSONArray("strokeIndexes")?.opt(hole - 1), 1..18)
        ?: integer(config.optJSONObject("courseCard")?.optJSONArray("strokeIndexes")?.opt(hole - 1), 1..18)
    /**
     * Overrides are keyed by the hole number as a string.
     */
    fun actualTee(config: JSONObject, round: JSONObject?, hole: Int) = round?.optJSONObject("teeOverrides")?.optString(hole.toString())?.takeIf { it.isNotBlank() } ?: config.optString("teeSet")
    /**
     * The fingerprint depends on the order of the shot ids, not just on which shots are present.
     */
    fun fingerprint(shots: List<JSONObject>, hole: Int) = shots.filter { it.optInt("hole") == hole }.joinToString("|") { it.optString("id") }
    fun card(config: JSONObject, round: JSONObject?, shots: List<JSONObject>): GameCard {
        val scope = config.optString("scope"); val holes = scopeHoles(scope); val baseTee = config.optString("teeSet")
        val index = number(config.opt("handicapIndex")); val rating = rating(config)
        val slope = number(rating?.opt("slopeRating"))?.takeIf { it in 55.0..155.0 && it == floor(it) }
        val rawCourse = number(rating?.opt("courseRating"))?.takeIf { it in 10.0..100.0 }
        val pars = holes.map { par(config, it, actualTee(config, round, it)) }
        val strokes = holes.map { strokeIndex(config, it, actualTee(config, round, it)) }
        val mixed = holes.any { actualTee(config, round, it) != baseTee }
        // The fallback applies when any hole uses another tee or when the slope or course rating
        // is missing or out of range.
        val fallback = mixed || rawCourse == null || slope == null
        val configIssue = when {
            baseTee.isBlank() -> "Elige las barras de salida."
            index == null || index !in -10.0..54.0 -> "Indica tu hándicap en Configurar tarjeta."
            // A missing par only blocks the full formula, which needs the total par.
            !fallback && pars.any { it == null } -> "Falta el par de algún hoyo en la tarjeta del campo."
            else -> null
        }
        val allowance = config.optInt("allowance", 100)
        val playing = when {
            configIssue != null -> null
            // In the fallback only the allowance and the nine-hole halving apply: index 12.4 over
            // 9 holes at 100% gives floor(6.2 + 0.5) = 6.
            fallback -> floor(index!! * (if (holes.size == 9) .5 else 1.0) * allowance / 100.0 + .5).toInt()
            else -> playing(index!!, slope!!, rawCourse!!, pars.filterNotNull().sum(), holes.size, allowance)
        }
        // Every hole needs a stroke index, and the indexes must all differ.
        val defined = strokes.all { it != null } && strokes.filterNotNull().distinct().size == holes.size
        val issue = configIssue ?: if (!defined) "Faltan hándicaps de hoyo o están repetidos. No se pueden repartir los golpes." else null
        // Sorting turns any subset into ranks, so back-nine indexes such as 2, 4 … 18 map to ranks
        // 1 to 9.
        val ranked = strokes.filterNotNull().sorted()
        val rows = holes.map { hole ->
            val score = RoundData.hole(round, hole); val actualShotCount = shots.count { it.optInt("hole") == hole }; val actualTee = actualTee(config, round, hole)
            // A saved review only counts while the hole's shots are unchanged
            val savedReview = score?.optJSONObject("scoreReview")?.takeIf { it.optString("shotIds") == fingerprint(shots, hole) }
            val isFinished = score?.optString("status") == "completed"
            val pickedUp = savedReview?.optBoolean("pickedUp") == true
            val reviewedTotal = savedReview?.let { integer(it.opt("total"), 1..99) }
            val penalty = PenaltyData.total(round, hole)
            // A saved review total takes precedence. Otherwise a finished hole counts its shots
            // plus penalties, and a picked-up hole has no gross.
            val finalGross = when {
                savedReview != null && !pickedUp -> reviewedTotal
                !pickedUp && isFinished && actualShotCount > 0 -> actualShotCount + penalty
                else -> null
            }
            val nativePar = par(config, hole, actualTee); val nativeIndex = strokeIndex(config, hole, actualTee)
            val strokesReceived = if (issue == null && playing != null && nativeIndex != null) received(playing, ranked.indexOf(nativeIndex) + 1, holes.size) else null
            val meters = config.optJSONObject("courseCard")?.optJSONArray("meters")?.optJSONObject(hole - 1)?.let { number(it.opt(actualTee))?.takeIf { value -> value > 0 } }
            // The net result is gross minus strokes received minus par, and a picked-up, finished
            // hole scores 0 points.
            CardHole(hole, meters, nativePar, nativeIndex, actualShotCount + penalty, finalGross,
                strokesReceived, isFinished || savedReview != null, savedReview != null, pickedUp, when {
                    (isFinished || savedReview != null) && finalGross != null && strokesReceived != null && nativePar != null -> finalGross - strokesReceived - nativePar
                    else -> null
                }, when {
                    (isFinished || savedReview != null) && pickedUp -> 0
                    (isFinished || savedReview != null) && finalGross != null && strokesReceived != null && nativePar != null -> points(nativePar, finalGross, strokesReceived)
                    else -> null
                }, score?.optString("status") ?: "unplayed", actualTee)
        }
        val notice = if (fallback) {
            "${if (mixed) "Barras combinadas sin valoración" else "Sin valoración completa"}: hándicap sin ajuste por dificultad del campo${if (holes.size == 9) " (mitad del hándicap para nueve hoyos)" else ""}."
        } else null
        // The course rating and slope are withheld when tees are mixed, because no single rating
        // covers the round.
        return GameCard(rows, playing, issue, index, if (mixed) null else rawCourse, if (mixed) null else slope, allowance, notice)
    }
}
