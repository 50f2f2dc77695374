/*
 * Gets the current 10 m wind for a coordinate from the Open-Meteo forecast API and keeps the last
 * reading per id as a JSON file under `filesDir/weather`. `fetch` first reads the cache through
 * `cached` and returns that reading if it is recent. Otherwise it requests the API, checks the
 * response through `WindData.parse`, writes it atomically and returns it. Cached reads come back
 * with `saved` true, and values returned by `fetch` with `saved` false.
 */
package es.ixvevio.golfplayer

import android.content.Context
import android.util.AtomicFile

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class WindRepository(context: Context) {
    companion object {
        // Open-Meteo; a run without the internet points this at a stand-in.
        @Volatile @JvmStatic var baseUrl = "https://api.open-meteo.com"
    }
    private val directory = File(context.filesDir, "weather").apply { mkdirs() }

    /**
     * Every character other than letters, digits and hyphens is removed, so "a.b" and "ab" share
     * the file `ab.json`.
     */
    private fun file(id: String) = File(directory, "${id.replace(Regex("[^a-zA-Z0-9-]"), "")}.json")

    /**
     * Any failure, such as a missing file, malformed JSON or values `parse` rejects, returns null.
     */
    fun cached(id: String): WindData? = try {
        WindData.parse(JSONObject(file(id).readText()), saved = true)
    } catch (e: Exception) {
        null
    }

    /**
     * Blocks the calling thread on network I/O and throws on bad coordinates, a non-200 status, an
     * oversized body or invalid data.
     */
    fun fetch(id: String, lon: Double, lat: Double, force: Boolean = false): WindData {
        require(lon.isFinite() && lat.isFinite() && lon in -180.0..180.0 && lat in -90.0..90.0)
        val old = cached(id)
        // Reuse cached data fetched within the last 15 minutes
        if (!force && old != null && !old.isOld()) {
            val age = System.currentTimeMillis() - old.fetched
            // The range also rejects a negative age, meaning a `fetched` time in the future.
            if (age in 0..900_000) return old.copy(saved = false)
        }
        val url = URL(
            "$baseUrl/v1/forecast?latitude=$lat&longitude=$lon" +
                "&current=wind_speed_10m,wind_direction_10m,wind_gusts_10m" +
                "&wind_speed_unit=ms&timeformat=unixtime&timezone=UTC&forecast_days=1"
        )
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            // A redirect therefore arrives as a non-200 code and throws below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != 200) throw Exception("Viento no disponible (${connection.responseCode}).")
            val bytes = connection.inputStream.use { it.readBytesLimited(100_000) }
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            val current = root.getJSONObject("current")
            val units = root.getJSONObject("current_units")
            require(units.getString("wind_speed_10m") == "m/s")
            // A null gust stays `JSONObject.NULL`, so `parse` turns it into a null `gusts` instead
            // of failing.
            val gusts = if (current.isNull("wind_gusts_10m")) JSONObject.NULL
            else current.get("wind_gusts_10m")
            val wind = WindData.parse(JSONObject()
                .put("speed", current.getDouble("wind_speed_10m"))
                .put("direction", current.getDouble("wind_direction_10m"))
                .put("gusts", gusts)
                .put("time", current.getLong("time"))
                .put("fetched", System.currentTimeMillis()), saved = false)
            val atomic = AtomicFile(file(id))
            val stream = atomic.startWrite()
            // `failWrite` discards the partial file, so the previous cache survives a failed
            // write.
            try {
                stream.write(wind.json().toString().toByteArray(Charsets.UTF_8))
                atomic.finishWrite(stream)
            } catch (error: Exception) {
                atomic.failWrite(stream)
                throw error
            }
            return wind
        } finally {
            connection.disconnect()
        }
    }

    private fun InputStream.readBytesLimited(max: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            // Fails as soon as the total would pass `max`; for example, 98,000 bytes already read
            // plus a 4,096-byte chunk gives 102,096, which throws.
            require(output.size() + count <= max)
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
