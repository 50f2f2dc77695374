/*
 * Turns a count of received handicap strokes into a star badge and a Spanish sentence, where null
 * means not yet computed, zero means none, and a negative count means strokes given.
 */
package es.ixvevio.golfplayer

object HandicapStrokes {
    fun stars(received: Int?): String = when {
        received == null || received == 0 -> ""
        received < 0 -> "−" + stars(-received)
        received <= 3 -> "★".repeat(received)
        else -> "★×$received"
    }

    fun description(received: Int?): String = when {
        received == null -> "Golpes de ventaja sin calcular"
        received == 0 -> "Sin golpes de ventaja"
        received > 0 -> "Recibes $received ${if (received == 1) "golpe" else "golpes"} de ventaja"
        else -> "Das ${-received} ${if (received == -1) "golpe" else "golpes"}"
    }
}
