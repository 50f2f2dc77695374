package es.ixvevio.golfplayer

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Helpers that build the trace view and wire the point editor's state to its save callback.

/** Crea la vista de traza de la ronda con el callback de toque que pobla el estado del punto. */
internal fun createTraceView(
    plannerMap: PlannerMapView,
    roundId: JSONObject,
    pin: MutableState<DoubleArray?>,
    tap: MutableState<Boolean>,
    ctx: Context,
): RoundTraceView = RoundTraceView(ctx, plannerMap.course, roundId.optInt("hole")) { p ->
    onTracePointPicked(pin, tap, p)
}

/** Guarda el punto tocado y marca el editor como modificado. */
internal fun onTracePointPicked(
    pin: MutableState<DoubleArray?>,
    tap: MutableState<Boolean>,
    p: DoubleArray,
) {
    // Every tap replaces the stored point and marks the editor touched, even when the point is
    // unchanged.
    writePoint(pin, p)
    setTouched(tap, true)
}

/** Muestra la ronda con la previsualizacion y el punto actual del tiro. */
internal fun showPreview(
    traceCourse: JSONObject,
    params: List<RoundTraceView.ShotParams?>,
    roundId: JSONObject,
    pin: MutableState<DoubleArray?>,
    traceView: RoundTraceView,
) {
    // Missing hole or id keys fall back to org.json defaults rather than throwing.
    traceView.show(traceCourse, params, roundId.optInt("hole"), roundId.optString("id"), false, readPoint(pin))
}

/** Actualiza el estado de enlace. */
internal fun onLinkedChanged(linked: MutableState<Boolean>, by: Boolean) {
    setLinked(linked, by)
}

/** Entrega el punto elegido y el estado de enlace al callback de guardado, si hay punto. */
internal fun onPointSave(
    pin: MutableState<DoubleArray?>,
    save: (DoubleArray, Boolean) -> Unit,
    linked: MutableState<Boolean>,
) {
    // With no picked point the save callback is never invoked, so saving before any tap does
    // nothing.
    val p = readPoint(pin) ?: return
    // The linked flag is read at save time, so toggling it after picking a point still affects
    // what is saved.
    save(p, readLinked(linked))
}
