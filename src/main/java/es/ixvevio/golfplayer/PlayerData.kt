/*
 * Builds the default bag in order: driver, three woods, four hybrids, irons 3 to 9, four wedges
 * and a putter.
 */
package es.ixvevio.golfplayer

val standardClubs: List<Club> = listOf(Club("driver", "Driver", "wood")) +
    listOf(3, 5, 7).map { Club("wood$it", "Madera $it", "wood") } +
    listOf(3, 4, 5, 6).map { Club("hybrid$it", "Híbrido $it", "hybrid") } +
    (3..9).map { Club("iron$it", "Hierro $it", "iron") } +
    listOf("PW", "GW", "SW", "LW").map { Club(it, it, "wedge") } + Club("putter", "Putter", "putter")
