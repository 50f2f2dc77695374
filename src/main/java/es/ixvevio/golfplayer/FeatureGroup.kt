/*
 * Fixed set of feature sections, each carrying a Spanish title string.
 */
package es.ixvevio.golfplayer

enum class FeatureGroup(val title: String) {
    COURSES("Campos"),
    BAG("Bolsa"),
    MAP("Libro de campo"),
    LOCATION("GPS y simulación"),
    ROUND("Partida y golpes"),
    SCORECARD("Tarjeta"),
    STATISTICS("Estadísticas")
}
