/*
 * Converts NFC tag identifiers, whether typed in or read as raw bytes, into one uppercase hex form
 * and assigns them to clubs in a profile. Because normalize and fromBytes yield the same form, a
 * scanned tag matches a stored one.
 */
package es.ixvevio.golfplayer

object ClubTags {
    fun normalize(value: String?): String? {
        val clean = value?.trim()?.uppercase().orEmpty()
        return clean.takeIf {
            // An even length of 2 to 64 characters means whole bytes, matching the 1 to 32 bytes
            // that fromBytes accepts; " ab1" becomes "AB1" and is rejected.
            it.length in 2..64 && it.length % 2 == 0 && it.all { char ->
                char in '0'..'9' || char in 'A'..'F'
            }
        }
    }

    fun fromBytes(id: ByteArray): String? = id.takeIf { it.isNotEmpty() && it.size <= 32 }
        ?.joinToString("") { "%02X".format(it.toInt() and 0xff) }

    // Asigna (o quita, con null) la etiqueta NFC de un palo; con replace se retira del palo que la tuviera.
    fun assign(profile: Profile, clubId: String, tagId: String?, replace: Boolean = false): Profile {
        require(profile.clubs.any { it.id == clubId }) { "El palo ya no está en tu bolsa." }
        val clean = tagId?.let { normalize(it) ?: throw IllegalArgumentException("Etiqueta sin identificador válido.") }
        val duplicated = clean != null && profile.clubs.any { it.id != clubId && it.nfcTagId == clean }
        require(!duplicated || replace) { "Esta etiqueta ya está asignada a otro palo." }
        return profile.copy(clubs = profile.clubs.map { club ->
            when {
                club.id == clubId -> club.copy(nfcTagId = clean)
                // Only with replace does the tag move, leaving the other club untagged.
                replace && clean != null && club.nfcTagId == clean -> club.copy(nfcTagId = null)
                else -> club
            }
        })
    }
}
