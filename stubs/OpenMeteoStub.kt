// Stand-in for Open-Meteo's forecast API (GET /v1/forecast with current=wind_speed_10m,
// wind_direction_10m,wind_gusts_10m), which WindRepository reads. It answers the wind values that
// the run sets here, in the unit asked for, stamped with the current time.
package es.ixvevio.golfplayer.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class OpenMeteoStub {
    /** Wind at 10 m in m/s, direction it comes from in degrees, gusts in m/s (null: none given). */
    @Volatile var speed = 3.5
    @Volatile var direction = 270.0
    @Volatile var gusts: Double? = 6.0
    /** Number of forecasts served, so a run can tell a cached value from a fetched one. */
    @Volatile var requests = 0; private set
    private var server: HttpServer? = null

    val url get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): OpenMeteoStub {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/v1/forecast") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val lat = query["latitude"]?.toDoubleOrNull()
            val lon = query["longitude"]?.toDoubleOrNull()
            val (status, body) = if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                400 to JSONObject().put("error", true).put("reason", "Latitude and longitude must be given and in range")
            } else {
                requests++
                // Open-Meteo answers km/h unless m/s is asked for.
                val (factor, unit) = if (query["wind_speed_unit"] == "ms") 1.0 to "m/s" else 3.6 to "km/h"
                val now = System.currentTimeMillis() / 1000 / 900 * 900
                val g = gusts
                200 to JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", "GMT")
                    .put("current_units", JSONObject().put("time", "unixtime").put("interval", "seconds")
                        .put("wind_speed_10m", unit).put("wind_direction_10m", "°").put("wind_gusts_10m", unit))
                    .put("current", JSONObject().put("time", now).put("interval", 900)
                        .put("wind_speed_10m", speed * factor).put("wind_direction_10m", direction)
                        .put("wind_gusts_10m", if (g == null) JSONObject.NULL else g * factor))
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        http.start()
        server = http
        return this
    }

    fun stop() { server?.stop(0); server = null }
}
