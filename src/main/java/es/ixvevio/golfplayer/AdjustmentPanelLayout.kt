package es.ixvevio.golfplayer

object AdjustmentPanelLayout {
    const val HEADER = 19
    const val ADJUSTMENTS = 28
    const val ACTION = 52
    const val DIALS = 74

    // La nota por defecto de la simulación no se muestra.
    fun contextualNote(note: String): String =
        if (note == "Simulación · apunta con la diana 1") "" else note
}
