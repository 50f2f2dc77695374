/*
 * Renders a labelled slider for editing a ground-speed value. The current value becomes a text
 * label that is shown in the heading and also announced to accessibility services. Drags are
 * reported through change, and finish fires on release. The caller owns the value, so the thumb
 * moves only when change feeds a new value back in.
 */
package es.ixvevio.golfplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GroundConditionControl(
    value: Double,
    change: (Double) -> Unit,
    finish: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val ground = GroundSpeed.label(value)
    // Font scale is floored at 1, so the slider is 28dp tall at normal or smaller text and grows
    // with larger text, e.g. a scale of 1.5 gives 42dp.
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1.0f)
    Column(modifier, Arrangement.Top, Alignment.CenterHorizontally) {
        Text(
            "Campo · $ground",
            color = if (enabled) forest else muted,
            fontSize = 12.sp,
            lineHeight = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )

        // Drop the minimum touch target so the slider keeps its compact height
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            // No valueRange is passed, so the Material3 default of 0 to 1 applies and value is
            // expected in that range; each float from a drag is widened back to Double for change.
            Slider(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((28f * scale).dp)
                    .semantics {
                        contentDescription = "Rodadura del campo: de muy lento a muy rápido"
                        // Screen readers hear the same label shown in the heading rather than a
                        // raw number.
                        stateDescription = ground
                    },
                value = value.toFloat(),
                onValueChange = { change(it.toDouble()) },
                onValueChangeFinished = finish,
                enabled = enabled,
                thumb = {
                    Box(
                        Modifier.size(18.dp).padding(1.dp),
                        Alignment.TopStart
                    ) {
                        Canvas(Modifier.fillMaxSize()) {
                            // The circle fills the 16dp left after padding and uses the same
                            // enabled-based colour as the heading.
                            drawCircle(if (enabled) forest else muted)
                        }
                    }
                }
            )
        }

        // The end labels are fixed and do not follow value.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("Muy lento", color = muted, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1)
            Text("Muy rápido", color = muted, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1)
        }
    }
}
