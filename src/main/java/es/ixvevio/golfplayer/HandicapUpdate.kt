/*
 * Parses a new handicap index and saves it, first writing it into the pending scorecard setup when
 * no round is being viewed or played, then persisting the label and caching it on the session.
 */
package es.ixvevio.golfplayer

import org.json.JSONObject

object HandicapUpdate {
    fun save(
        session: SimulationSession,
        viewedRoundId: String?,
        text: String,
        persistProfile: (String) -> Unit
    ) {
        // Text that does not parse throws IllegalStateException carrying the user-facing message.
        val index = ScorecardData.index(text) ?: error("Indica un hándicap entre +10 y 54.")
        val newLabel = ScorecardData.handicapLabel(index)
        // Only the setup for a future card is updated; rounds already in view or in progress are
        // left as they are.
        if (viewedRoundId == null && session.activeRound() == null) {
            val active = (session.state.optJSONObject("scorecardSetup")
                ?: session.initialCard(session.preferredTeeSet().ifBlank { session.cardTee }))!!
            val setup = ScorecardRecovery.resolve(active, session.course)
            session.saveScorecard(
                null,
                JSONObject(setup.toString()).apply {
                    put("handicapIndex", index)
                }
            )
        }
        persistProfile(newLabel)
        session.profileHandicap = newLabel
    }
}
