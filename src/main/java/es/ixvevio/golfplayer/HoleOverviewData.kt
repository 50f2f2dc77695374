/*
 * Builds the summary shown for the current hole from a PlannerMapView. read picks the first
 * available scorecard source (the active round's scorecard, the session's setup, the session's
 * initial card, or a new card) and passes it to ScorecardRecovery. It then fixes the tee, and
 * reads par, stroke index, tee labels, nominal meters and received strokes for that hole and tee.
 */
package es.ixvevio.golfplayer

import androidx.compose.ui.graphics.Color

data class HoleOverviewData(
    val strokes: Int,
    val penalties: Int,
    val par: Int?,
    val strokeIndex: Int?,
    val tee: String,
    val teeName: String,
    val teeColor: Color,
    val nominal: Double?,
    val fromStart: Double?,
    val received: Int? = null
) {
    /**
     * Counts penalty strokes on top of recorded shots, so 4 shots and 1 penalty give 5.
     */
    val total get() = strokes + penalties

    companion object {
        fun read(map: PlannerMapView): HoleOverviewData {
            val session = map.simulation.session
            val round = session?.activeRound()
            val config = ScorecardRecovery.resolve(
                round?.optJSONObject("scorecard") ?: session?.state?.optJSONObject("scorecardSetup")
                    ?: session?.initialCard(map.teeSet)
                    ?: ScorecardData.create(map.course, map.profileHandicap, map.teeSet),
                map.course
            )
            // With an active round, actualTee decides the tee. Otherwise the map's tee set is
            // used, or the config's "teeSet" if that is blank.
            val tee = if (round != null) ScorecardData.actualTee(config, round, map.hole)
                else map.teeSet.ifBlank { config.optString("teeSet") }
            // Los golpes se cuentan de los tiros registrados en este hoyo.
            val holeShots = (session?.shots() ?: emptyList()).filter { it.optInt("hole") == map.hole }
            // The start point comes from the hole's first shot and needs at least two coordinates
            // that CourseMath.valid accepts. If either end is missing, fromStart stays null.
            val start = holeShots.firstOrNull()?.optJSONArray("start")
                ?.takeIf { it.length() >= 2 }?.let(CourseModel::coord)
                ?.takeIf(CourseMath::valid)
            val end = map.flagPosition?.takeIf(CourseMath::valid)
            // Par falls back to the course par only when that is positive. Nominal reads meters
            // entry hole minus one for the tee and drops values of zero or less.
            return HoleOverviewData(
                strokes = holeShots.size,
                penalties = PenaltyData.total(round, map.hole),
                par = ScorecardData.par(config, map.hole, tee)
                    ?: map.course.par(map.hole).takeIf { it > 0 },
                strokeIndex = ScorecardData.strokeIndex(config, map.hole, tee),
                tee = tee,
                teeName = ScorecardData.teeName(config, tee),
                teeColor = ScorecardData.teeColor(config, tee),
                nominal = ScorecardData.number(config.optJSONObject("courseCard")?.optJSONArray("meters")?.optJSONObject(map.hole - 1)?.opt(tee))?.takeIf { it > 0 },
                fromStart = start?.let { s -> end?.let { e -> CourseMath.distance(s, e) } },
                received = ScorecardData.card(config, round, emptyList()).holes.firstOrNull { it.number == map.hole }?.received
            )
        }
    }
}
