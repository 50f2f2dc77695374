/*
 * Builds the starting setup of a round: which tee sets can be offered, which one is preselected
 * and which hole comes first. initial copies the saved setup, or else takes a fresh card, and adds
 * tee sets found only on the course map. It applies the profile category, then passes the first
 * hole to choices and the resulting list to preferred. choices uses mapped for simulated rounds,
 * which need a real tee position on that hole. Changing the category or the tee removes
 * manualRating from the config.
 */
package es.ixvevio.golfplayer

import org.json.JSONArray
import org.json.JSONObject

internal object RoundStartData {
    /**
     * Returns the first tee feature of this set on the hole whose first point is valid and inside
     * the course, or null if none qualifies.
     */
    fun mapped(
        course: CourseModel,
        hole: Int,
        tee: String
    ): CourseModel.Feature? = course.tees(hole).firstOrNull {
        it.set == tee &&
                it.points.isNotEmpty() &&
                CourseMath.valid(it.points[0]) &&
                course.contains(it.points[0])
    }

    // Tee sets that can be offered for the given hole: known from the card or
    // from mapped tee features, and backed by a usable position or scorecard data.
    fun choices(
        course: CourseModel,
        config: JSONObject,
        hole: Int,
        simulated: Boolean
    ): List<JSONObject> {
        // May be null; the meters and ratings checks below then find nothing.
        val card = config.optJSONObject("courseCard")
        val tees = ScorecardData.tees(config)
            .associateBy { it.optString("id") }
            .toMutableMap()
        course.features
            .filter {
                it.type == "tee" &&
                        !it.set.isNullOrBlank()
            }
            .forEach {
                // Card tees win over map features with the same set; only sets unknown to the card
                // are added, taking name and colour from the feature.
                if (!tees.containsKey(it.set)) {
                    tees[it.set.orEmpty()] = JSONObject()
                        .put("id", it.set)
                        .put("name", course.teeName(it))
                        .put("color", it.color)
                }
            }
        return tees.values.filter { tee ->
            val id = tee.optString("id")
            when {
                id.isBlank() -> false
                // Simulated rounds need a usable tee of this set on this hole. Other rounds accept
                // a usable mapped tee of the set on any hole, a positive meters entry under its
                // id, or a rating with positive course and slope values.
                simulated -> mapped(course, hole, id) != null
                else -> course.features.any {
                    it.type == "tee" &&
                            it.set == id &&
                            it.points.isNotEmpty() &&
                            CourseMath.valid(it.points[0]) &&
                            course.contains(it.points[0])
                } || ScorecardData.objects(
                    card?.optJSONArray("meters")
                ).any {
                    (ScorecardData.number(it.opt(id)) ?: 0.0) > 0.0
                } || ScorecardData.objects(
                    card?.optJSONArray("ratings")
                ).any {
                    it.optString("teeSetId") == id &&
                            (ScorecardData.number(it.opt("courseRating"))
                                ?: 0.0) > 0.0 &&
                            (ScorecardData.number(it.opt("slopeRating"))
                                ?: 0.0) > 0.0
                }
            }
        }
    }

    fun preferred(
        tees: List<JSONObject>,
        current: String = "",
        profileTee: String = ""
    ): String {
        // The current tee is kept whenever it is still on offer.
        if (tees.any { it.optString("id") == current }) return current
        // Profile tee first, then yellow, then whatever comes first.
        val preference = listOf(profileTee, "yellow")
        val selected = preference.firstNotNullOfOrNull { token ->
            tees.firstOrNull { TeePreference.matches(it, token) }
        } ?: tees.firstOrNull()
        // Empty when no tees are on offer.
        return selected?.optString("id").orEmpty()
    }

    fun initial(session: SimulationSession): Pair<Int, JSONObject> {
        val setup = session.preparedStart()?.takeIf {
            it.optBoolean("confirmed")
        }
        // A saved setup is only reused when no round is in progress.
        val saved = if (session.activeRound() == null) {
            session
                .state
                .optJSONObject("scorecardSetup")
        } else {
            null
        }

        // Reparsing makes a deep copy, so the edits below never change the session state.
        val config = saved?.let {
            JSONObject(it.toString())
        } ?: session.initialCard("")
        val tees = ScorecardData.tees(config)
            .toMutableList()

        session.course.features
            .filter {
                it.type == "tee" &&
                        !it.set.isNullOrBlank()
            }
            .forEach {
                if (
                    tees.none { tee ->
                        tee.optString("id") ==
                                it.set
                    }
                ) {
                    tees += JSONObject()
                        .put("id", it.set)
                        .put(
                            "name",
                            session.course.teeName(it)
                        )
                        .put("color", it.color)
                }
            }
        // getJSONObject throws if the config has no courseCard.
        config.getJSONObject("courseCard").put("tees", JSONArray(tees))

        // Only a men or women profile overrides the category; a manual rating entered under
        // another category is dropped.
        if (session.profileCategory in listOf("men", "women")) {
            if (
                config.optString("category") !=
                session.profileCategory
            ) {
                config.remove("manualRating")
            }
            config.put(
                "category",
                session.profileCategory
            )
        }

        // Without a confirmed prepared start, the handicap index always comes from a fresh card,
        // even when a saved setup is reused.
        if (setup == null) {
            config.put(
                "handicapIndex",
                session.initialCard("")
                    .opt("handicapIndex")
            )
        }

        // A confirmed setup's hole wins, defaulting to 1; otherwise the first hole of the config's
        // scope is used.
        val firstHole = setup?.optInt(
            "hole",
            1
        ) ?: ScorecardData.scopeHoles(
            config.optString("scope")
        ).first()

        val teeChoices = choices(
            session.course,
            config,
            firstHole,
            session.simulated
        )

        // Only a confirmed setup carries its tee forward; otherwise preferred starts from the
        // profile tee.
        val previousTee = if (setup == null) {
            ""
        } else {
            config.optString("teeSet")
        }

        val tee = preferred(
            teeChoices,
            previousTee,
            session.profileTee
        )
        // A manual rating belongs to the old tee, so it is cleared when the selection changes.
        if (tee != config.optString("teeSet")) {
            config.remove("manualRating")
        }
        config.put("teeSet", tee)

        return firstHole to config
    }
}
