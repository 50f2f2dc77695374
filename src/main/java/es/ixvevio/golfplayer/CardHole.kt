/*
 * One scorecard hole; scoreLabel shows R for a pickup, else gross (starred while unreviewed, e.g.
 * "5*"), else the recorded count with an ellipsis, else a dash.
 */
package es.ixvevio.golfplayer

data class CardHole(val number: Int, val meters: Double?, val par: Int?, val strokeIndex: Int?, val recorded: Int, val gross: Int?, val received: Int?, val eligible: Boolean, val reviewed: Boolean, val pickedUp: Boolean, val net: Int?, val points: Int?, val status: String, val tee: String) {
    val scoreLabel: String get() = when {
        pickedUp -> "R"
        gross != null -> gross.toString() + if (reviewed) "" else "*"
        recorded > 0 -> "$recorded…"
        else -> "—"
    }
}
