package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Settings dialog of a scorecard: builds its editable state from the config and shows the alert.
@Composable
fun ScorecardSettings(
    config: JSONObject,
    save: (JSONObject) -> Unit,
    close: () -> Unit,
    locked: Boolean = false,
    teeChoices: List<JSONObject>? = null,
    profileCategory: String? = null
) {
    var tee by remember { mutableStateOf(config.optString("teeSet")) }

    var category by remember { mutableStateOf(config.optString("category")) }

    var scope by remember { mutableStateOf(config.optString("scope", "all")) }

    var allowance by remember { mutableIntStateOf(config.optInt("allowance", 100)) }

    var handicap by remember {
        mutableStateOf(ScorecardData.number(config.opt("handicapIndex"))?.let(ScorecardData::handicapLabel) ?: "")
    }

    // Deep copy through JSON text, so edits never touch the caller's config; the draft is rebuilt
    // from current state on every recomposition.
    val draft = JSONObject(config.toString())
        .put("teeSet", tee)
        .put("category", category)
        .put("scope", scope)
        .put("allowance", allowance)

    val existing = ScorecardData.rating(draft)

    // Manual mode starts on only when the rating resolved for the draft equals its stored
    // manualRating; changing tee, category or scope resets it.
    var manual by remember(tee, category, scope) {
        mutableStateOf(existing != null && existing == draft.optJSONObject("manualRating"))
    }

    var rating by remember(tee, category, scope) {
        // optDouble gives NaN for a missing value, so the field falls back to empty when decimal
        // yields nothing.
        mutableStateOf(if (manual && existing != null) ScorecardData.decimal(existing.optDouble("courseRating")) ?: "" else "")
    }

    var slope by remember(tee, category, scope) {
        // optInt gives 0 for a missing slope, which would show as "0".
        mutableStateOf(if (manual && existing != null) existing.optInt("slopeRating").toString() else "")
    }

    // A blank handicap is allowed and saved as an explicit null; non-blank text must parse here.
    val index = ScorecardData.index(handicap)

    // Accepts a comma as decimal separator, so "72,4" reads as 72.4.
    val cr = rating.replace(',', '.').toDoubleOrNull()

    val sr = slope.toIntOrNull()

    // A manual rating needs a finite course rating in 10..100 and a slope in 55..155.
    val valid = (handicap.isBlank() || index != null) && tee.isNotBlank() && (
        !manual || cr != null && cr.isFinite() && cr in 10.0..100.0 && sr != null && sr in 55..155
        )
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = {
                    if (!valid) {
                        // Re-checks validity at click time so the non-null assertions below only
                        // run with a parsed rating and slope.
                        return@TextButton
                    }

                    save(
                        JSONObject(draft.toString())
                            .put("handicapIndex", index ?: JSONObject.NULL)
                            .put(
                                "courseRatings",
                                JSONObject(draft.optJSONObject("courseRatings")?.toString() ?: """{"scratch":null,"fiveBogey":null}""").put("manual", JSONObject().put(tee, JSONObject().put("courseRating", if (manual) cr!! else JSONObject.NULL).put("slopeRating", if (manual) sr!! else JSONObject.NULL)))
                            )
                            .put("courseRating", if (manual) cr!! else JSONObject.NULL)
                            .put("slopeRating", if (manual) sr!! else JSONObject.NULL)
                    )
                    close()
                }
            ) {
                // Locked only changes labels; the confirm button still saves the draft.
                Text(if (locked) stringResource(R.string.done) else stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = close) { Text(if (locked) stringResource(R.string.close) else stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.settings)) },
        text = {
            Column {
                if (locked) Text(stringResource(R.string.scorecard_locked_note), Modifier.padding(bottom = 10.dp), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)

                OutlinedTextField(category, { category = it }, Modifier.fillMaxWidth(), !locked, label = { Text(stringResource(R.string.category)) }, singleLine = true)

                ScoreScopeSelector(scope, { scope = it }, !locked)

                OutlinedTextField(handicap, { handicap = it }, Modifier.fillMaxWidth(), !locked, isError = handicap.isNotBlank() && index == null, supportingText = { Text(stringResource(R.string.handicap_help)) }, label = { Text(stringResource(R.string.handicap_index)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

                ScoreAllowanceField(locked, allowance) { allowance = it }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Free typing of the tee is allowed only when no tee choices are offered;
                    // otherwise it comes from the menu.
                    OutlinedTextField(tee, { tee = it }, Modifier.weight(1f), !locked && (teeChoices == null || teeChoices.isEmpty()), label = { Text(stringResource(R.string.tee_set)) }, singleLine = true)

                    if (!teeChoices.isNullOrEmpty()) {
                        Box {
                            var open by remember { mutableStateOf(false) }

                            IconButton({ open = true }, enabled = !locked) { Icon(Icons.AutoMirrored.Filled.ArrowForward, null) }

                            DropdownMenu(open, { open = false }) {
                                teeChoices.forEach { choice ->
                                    DropdownMenuItem(text = { Text("${choice.getString("name")} · ${choice.getString("category")}") }, onClick = {
                                        tee = choice.getString("name")

                                        category = choice.getString("category")

                                        val player = profileCategory == "male" || profileCategory == "female"

                                        val able = choice.optBoolean("pointsAllowed")

                                        val price = choice.optInt("handicapAllowance", 100)

                                        if (player && able && price !in choice.getJSONArray("allowedHandicapAllowances").values<Int>()) {
                                            // For a male or female profile on a tee with points
                                            // allowed, the allowance falls back to the tee default
                                            // when the tee's own allowance is not in its allowed
                                            // list.
                                            allowance = choice.optInt("defaultHandicapAllowance", 100)
                                        }

                                        val cr = choice.optDouble("courseRating")
                                        val sr = choice.optInt("slopeRating")
                                        val checked = cr.isFinite() && sr > 0 && !(choice.optBoolean("homologated") && ScorecardData.commonRating(choice))
                                        if (checked) {
                                            manual = true

                                            rating = ScorecardData.decimal(cr) ?: ""

                                            slope = sr.toString()
                                        }
                                        open = false
                                    })
                                }
                            }
                        }
                    }
                }

                val list = listOf(ROUND_SCOPE_9 to R.string.hole_count_9, ROUND_SCOPE_18 to R.string.hole_count_18)
                Text(stringResource(R.string.course_rating_apply_to), style = MaterialTheme.typography.labelLarge)

                list.forEach { (value, label) ->
                    Row {
                        RadioButton(manual, {
                            manual = true

                            // Prefills from the resolved rating when present; a non-positive slope
                            // leaves the slope field empty.
                            rating = ScorecardData.decimal(existing?.optDouble("courseRating") ?: ScorecardData.number(scope[value])) ?: ""

                            slope = existing?.optInt("slopeRating")?.takeIf { it > 0 }?.toString() ?: ""
                        }, enabled = !locked)

                        Text(stringResource(label), Modifier.weight(1f))

                        RadioButton(!manual, {
                            manual = false
                        }, enabled = !locked)

                        Text(stringResource(R.string.use_current))
                    }
                }

                // Rating fields are editable only in manual mode on an unlocked scorecard.
                CourseRatingFields(manual && !locked, existing, rating, { rating = it }, slope, { slope = it }, cr, sr)
            }
        }
    )
}
