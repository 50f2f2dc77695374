package es.ixvevio.golfplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Temporary: the screens that the shell calls and other branches write. Each one is deleted here
// when its own file comes into the build.

// RoundControls.kt (branch map) defines it; the scorecard's header reads it.
fun roundLabel(round: JSONObject) = if (round.optString("status") == "legacy") "Registros anteriores" else SimpleDateFormat("dd MMM · HH:mm", Locale.getDefault()).format(Date(round.optLong("startedAt")))
