package es.ixvevio.golfplayer

// Orden de la bolsa: primero por tipo (wood, hybrid, iron, wedge, putter), luego por
// posición en standardClubs o, si no es un palo estándar, por el número de su nombre.
// Los palos sin número quedan al final de su tipo, ordenados por nombre.
object ClubOrder {
    fun sorted(clubs: List<Club>): List<Club> = clubs.sortedWith(
        compareBy({ kindRank(it) }, { rank(it) }, { it.name })
    )

    private fun kindRank(c: Club) = when (c.kind) {
        "wood" -> 0; "hybrid" -> 1; "iron" -> 2; "wedge" -> 3; "putter" -> 4; else -> 5
    }

    private fun rank(c: Club): Double {
        val idx = standardClubs.indexOfFirst { it.id == c.id }
        if (idx >= 0) return idx.toDouble()                        // palo estándar, por su posición
        // Uses the first number in the name and accepts a comma decimal, so "3,5" reads as 3.5.
        val num = Regex("""\d+(?:[.,]\d+)?""").find(c.name)?.value?.replace(',', '.')?.toDoubleOrNull()
        // A 54-degree wedge ranks 15 + (54 - 44) / 5 = 17. Other numbered clubs rank number + 1,
        // and unnumbered ones rank 100.
        return when {
            // wedge por grados: se sitúa en la escala de los estándar
            c.kind == "wedge" && num != null -> 15.0 + (num - 44.0) / 5.0
            num != null -> num + 1.0
            else -> 100.0
        }
    }
}
