/*
 * Holds one course listing parsed from a JSON object; from reads the id, names, revision, paths,
 * hash and mapped_holes with getters that throw JSONException when a key is missing, while par may
 * be JSON null.
 */
package es.ixvevio.golfplayer

import org.json.JSONObject

// Datos de un campo; las coordenadas fuera de rango se descartan al leer el JSON.
data class CourseCard(
    val id: String, val name: String, val revision: Long,
    val file: String, val photo: String, val hash: String,
    val greens: Int, val par: Int?,
    val region: String = "", val province: String = "",
    val latitude: Double? = null, val longitude: Double? = null
) {
    companion object {
        /**
         * optDouble gives NaN for an absent coordinate, which isFinite turns into null.
         */
        fun from(j: JSONObject) = CourseCard(
            j.getString("id"), j.getString("name"), j.getLong("revision"),
            j.getString("file_path"), j.getString("photo_path"), j.getString("sha256"),
            j.getInt("mapped_holes"), if (j.isNull("par")) null else j.getInt("par"),
            j.optString("region", ""), j.optString("province", ""),
            j.optDouble("latitude").takeIf { it.isFinite() && it in -90.0..90.0 },
            j.optDouble("longitude").takeIf { it.isFinite() && it in -180.0..180.0 }
        )
    }
}
