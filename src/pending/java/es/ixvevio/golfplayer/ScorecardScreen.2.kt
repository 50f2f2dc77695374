package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.roundToInt

@Composable
private fun ScorecardLabel(label: String) {
    Text(label)
}

@Composable
private fun RowScope.ScorecardActionText(roundId: String?, setup: JSONObject) =
    Text(
        if (roundId == null || setup.optBoolean("historicalSetup"))
            "Configurar antes de jugar"
        else
            "Datos de esta partida · fijados"
    )

// Only finished holes of a started round can be reviewed.
private fun reviewHole(
    roundId: String?,
    notice: (String) -> Unit,
    reviewing: MutableState<CardHole?>,
    hole: CardHole
) {
    // A missing round and an unplayed hole give the same notice; a hole in play must be finished
    // elsewhere before review.
    if (roundId != null && hole.status != "unplayed") {
        if (hole.status == "playing") {
            notice("Termina el hoyo desde Partida para revisar su resultado.")
        } else {
            reviewing.value = hole
        }
    } else {
        notice("Este hoyo todavía no tiene golpes registrados.")
    }
}

@Composable
private fun LengthSummary(
    map: PlannerMapView,
    card: GameCard,
    actual: Map<Int, Double>
) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Text(
            "Longitud total · ${map.unit}",
            color = forest,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                "Oficiales · ${ScorecardLengths.sum(card.holes.map { it.meters }, map.unit)}",
                color = forest
            )
            Text(
                "Reales ≈ ${ScorecardLengths.sum(
                    card.holes.map { actual[it.number] },
                    map.unit
                )}",
                color = forest
            )
        }
    }
}

// Without a round the new tee set is applied to the planner right away.
private fun saveScorecard(
    session: SimulationSession,
    roundId: String?,
    map: PlannerMapView,
    notice: (String) -> Unit,
    settings: MutableState<Boolean>,
    saved: () -> Unit,
    updated: JSONObject
) {
    try {
        session.saveScorecard(roundId, updated)
        // The tee set is assigned before the plan is rebuilt so the new plan uses it; the view is
        // redrawn only after the simulation has moved to the rebuilt hole.
        if (roundId == null) {
            map.teeSet = updated.optString("teeSet")
            map.buildPlan()
            if (map.simulation.enabled) {
                map.simulation.onHole()
            }
            map.invalidate()
        }
        // The callback fires and the dialog closes only after a successful save; on failure both
        // stay as they were and the message is shown.
        saved()
        settings.value = false
    } catch (e: Exception) {
        notice(e.message ?: "No se pudo guardar")
    }
}

private fun saveHandicap(
    session: SimulationSession,
    roundId: String?,
    updateHandicap: (String) -> Unit,
    notice: (String) -> Unit,
    handicapEditor: MutableState<Boolean>,
    saved: () -> Unit,
    value: String
) {
    try {
        HandicapUpdate.save(session, roundId, value, updateHandicap)
        // The editor closes only when the save does not throw.
        handicapEditor.value = false
        saved()
    } catch (e: Exception) {
        notice(e.message ?: "No se pudo actualizar el hándicap")
    }
}

private fun saveReview(
    session: SimulationSession,
    roundId: String?,
    hole: CardHole,
    notice: (String) -> Unit,
    saved: () -> Unit,
    reviewing: MutableState<CardHole?>,
    total: Int?,
    picked: Boolean,
    reset: Boolean
) {
    try {
        session.reviewScore(roundId, hole.number, total, picked, reset)
        saved()
        reviewing.value = null
    } catch (e: Exception) {
        notice(e.message ?: "No se pudo guardar")
    }
}

@Composable
private fun ScoreNine(
    holes: List<CardHole>,
    unit: String,
    stable: Boolean,
    actual: Map<Int, Double>,
    teeColor: Color,
    review: (CardHole) -> Unit
) = Surface(
    shape = RoundedCornerShape(16.dp),
    color = Color.White,
    border = BorderStroke(1.dp, border)
) { Column { scoreNineContent(holes, unit, stable, teeColor, review, actual) } }

@Composable
private fun ColumnScope.scoreNineContent(
    holes: List<CardHole>,
    unit: String,
    stable: Boolean,
    teeColor: Color,
    review: (CardHole) -> Unit,
    actual: Map<Int, Double>
) {
    // The initial state is read only on first composition, so a nine opens when the card is not
    // yet fixed or one of its holes is in play; later changes to either do not reopen or close it.
    var open by remember {
        mutableStateOf(!stable || holes.any { it.status == "playing" })
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        Arrangement.SpaceBetween
    ) {
        // first() and last() throw on an empty list, so every nine passed in must hold at least
        // one hole.
        Text(
            "${holes.first().number}-${holes.last().number} · ${
                if (open) "▴ plegar" else "▾ expandir"
            }",
            color = forest,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            if (stable) "Total ${holes.sumOf { it.par }}" else "Editable antes de jugar",
            color = forest
        )
    }
    // A collapsed nine shows only its header row; nothing below is composed.
    if (!open) return
    Row(
        Modifier.fillMaxWidth().background(field).padding(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.width(78.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ScorecardLabel("Hoyo")
            ScorecardLabel("Metros \u2248")
            ScorecardLabel(unit)
            ScorecardLabel("Metros")
            ScorecardLabel("Par")
        }
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            holes.forEach {
                Column(
                    Modifier
                        .width(32.dp)
                        .let { m -> if (stable) m.clickable { review(it) } else m },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text("${it.number}", color = forest)
                    // Measured length is rounded to whole units, e.g. 312.6 shows as 313, and a
                    // hole with no measurement shows a dash.
                    ScorecardLabel(actual[it.number]?.roundToInt()?.toString() ?: "—")
                    ScorecardLabel(
                        ScorecardLengths.display(actual[it.number], unit) ?: "—"
                    )
                    ScorecardLabel(it.meters.toString())
                    ScorecardLabel(it.par.toString())
                    HoleMark(it, Modifier.size(30.dp), teeColor)
                    // Before the card is fixed, scores are replaced by a placeholder, even for
                    // holes that already hold a value.
                    ScorecardLabel(if (stable) it.score?.toString() ?: "" else "∅")
                    ScorecardLabel(if (stable) it.latest?.toString() ?: "" else "")
                }
            }
        }
    }
}
