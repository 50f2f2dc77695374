/*
 * Landing choices, each with a Spanish display title.
 */
package es.ixvevio.golfplayer

enum class LandingMode(val title: String) {
    AUTO("Automático"), STOP("Frenar"), ROLL("Dejar rodar")
}
