package es.ixvevio.golfplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Body of the scorecard settings panel: course tee and category
// choices, the play percentage, and the optional club rating entry.
@Composable
fun scorecardSettingsContent(
    locked: Boolean,
    teeChoices: List<JSONObject>?,
    config: JSONObject,
    profileCategory: String?,
    index: Double?,
    existing: JSONObject?,
    rating: MutableState<String>,
    slope: MutableState<String>,
    tee: MutableState<String>,
    category: MutableState<String>,
    scope: MutableState<String>,
    handicap: MutableState<String>,
    allowance: MutableIntState,
    manual: MutableState<Boolean>
) {
    // Height is capped at 520dp, and anything taller scrolls inside the column.
    Column(
        Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // When locked, every input below is disabled and the current choices are only displayed.
        if (locked) {
            Text(
                "Barras, categoría y hándicap quedaron fijados al empezar. Podrás elegir otros en la próxima partida.",
                color = forest,
                fontSize = 13.sp
            )
        }
        Text("Barras de salida", fontWeight = FontWeight.SemiBold)
        // Tees come from teeChoices when given, otherwise from the config. They are laid out two
        // per row, so an odd count leaves a single chip on the last row.
        for (choiceGroup in (teeChoices ?: ScorecardData.tees(config)).chunked(2)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (choice in choiceGroup) {
                    FilterChip(
                        modifier = Modifier.weight(1f),
                        selected = tee.value == choice.optString("id"),
                        onClick = { tee.value = choice.optString("id") },
                        enabled = !locked,
                        label = { Text(choice.optString("label")) }
                    )
                }
            }
        }
        Text("Valoración del campo", fontWeight = FontWeight.SemiBold)
        // A category from the profile takes precedence and is shown read-only. The radios appear
        // only when it is null, and category.value is then left as it was.
        if (profileCategory != null) {
            Text("${ScorecardData.categoryName(profileCategory)} · de tu perfil", color = forest, fontSize = 13.sp)
        } else {
            for (value in listOf("men", "women", "unspecified")) {
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !locked) { category.value = value },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = category.value == value,
                        onClick = { category.value = value },
                        enabled = !locked
                    )
                    Text(ScorecardData.categoryName(value), fontSize = 12.sp)
                }
            }
            Text(
                "Elige la categoría que figure en la valoración del club; el color de las barras no la determina.",
                color = muted,
                fontSize = 11.sp
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for ((value, label) in listOf("all" to "18 hoyos", "front" to "1–9", "back" to "10–18")) {
                FilterChip(
                    selected = scope.value == value,
                    onClick = { scope.value = value },
                    enabled = !locked,
                    label = { Text(label) }
                )
            }
        }

        // index is passed in already parsed. Blank text is not an error, but non-blank text that
        // produced no index is flagged.
        val shownHandicap = handicap.value
        OutlinedTextField(
            shownHandicap,
            { handicap.value = it },
            label = { Text("Hándicap") },
            supportingText = { Text("Ejemplo: 12,4") },
            isError = shownHandicap.isNotBlank() && index == null,
            enabled = !locked,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Text("Porcentaje de juego", fontWeight = FontWeight.SemiBold)
        Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        ) {
            // Only 100 and 95 are offered. If allowance holds any other value, no chip shows as
            // selected.
            for (value in listOf(100, 95)) {
                FilterChip(
                    selected = allowance.intValue == value,
                    onClick = { allowance.intValue = value },
                    enabled = !locked,
                    label = { Text("$value%") }
                )
            }
        }
        Text(
            "100% para tu partida. En competición, usa el porcentaje indicado por el comité; habitualmente 95% en individual. Cambiar a Stableford no cambia este porcentaje.",
            color = muted,
            fontSize = 11.sp
        )

        // With no existing rating a fallback line is shown. Otherwise the courseRating and
        // slopeRating values are printed as they are stored.
        val ratingText = existing?.let { "Valoración ${it.opt("courseRating")} · Slope ${it.opt("slopeRating")}" }
            ?: "No hay valoración para esta selección."
        Text(ratingText, color = forest, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(manual.value, { manual.value = it }, enabled = !locked)
            Text("Introducir valoración del club", fontSize = 12.sp)
        }
        // The fields are composed only while manual is checked. Unchecking hides them but leaves
        // rating and slope holding their text.
        if (manual.value) {
            OutlinedTextField(
                rating.value, { rating.value = it },
                label = { Text("Valoración") },
                enabled = !locked, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            val manualSlope = slope.value
            OutlinedTextField(
                manualSlope, { slope.value = it },
                label = { Text("Slope") },
                isError = false, enabled = !locked, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Any scope other than "all" shows the nine-hole explanation, so "front" and "back" share
        // it.
        Text(
            if (scope.value == "all")
                "Hcp de juego = (hándicap × Slope / 113 + valoración − par) × porcentaje. Se redondea solo al final."
            else
                "Para nueve hoyos se usa la mitad de tu hándicap, con la valoración, Slope y par de esos nueve. No se divide la valoración de 18 entre dos.",
            color = muted,
            fontSize = 11.sp
        )
        Text(
            "Los datos quedan guardados con esta partida. No cambian tu perfil ni la tarjeta publicada del campo.",
            color = muted,
            fontSize = 11.sp
        )
    }
}
