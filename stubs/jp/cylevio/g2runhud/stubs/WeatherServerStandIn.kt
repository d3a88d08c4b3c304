/*
 * 天気サーバーと位置情報のスタンドイン（ここでは届かないサーバーの代わり: 小さな実働の代役）。
 * A small working stand-in for the two weather servers WeatherService asks (Open-Meteo's current
 * weather and met.no's locationforecast/2.0/compact). A local HTTP server answers both request forms
 * with the JSON each service returns, the values computed from the lat/lon of the request and from
 * its own base temperature; either provider can be set to fail. An https URL stream handler sends
 * the two hosts to this server, so WeatherService keeps its URLs. The position is a last known fix
 * on Robolectric's location shadow, from the system properties weather.lat / weather.lon.
 */
package jp.cylevio.g2runhud.stubs

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class WeatherServerStandIn {
    /** 緯度 0 での気温。緯度が 1 度上がるごとに 0.5 度下がる。 */
    @Volatile var baseTemperature = 30.0
    /** 失敗させるプロバイダ（"openmeteo" / "metno"）。 */
    @Volatile var failing: Set<String> = emptySet()
    @Volatile var requests = 0
        private set

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests++
            val q = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val provider = if (ex.requestURI.path.startsWith("/weatherapi/")) "metno" else "openmeteo"
            val lat = (q["latitude"] ?: q["lat"])?.toDoubleOrNull()
            val lon = (q["longitude"] ?: q["lon"])?.toDoubleOrNull()
            val (code, body) = when {
                provider in failing -> 503 to "unavailable"
                lat == null || lon == null -> 400 to "bad position"
                provider == "metno" -> 200 to metNo(lat, lon)
                else -> 200 to openMeteo(lat, lon)
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun temperatureAt(lat: Double) = ((baseTemperature - abs(lat) * 0.5) * 10).roundToInt() / 10.0
    fun humidityAt(lon: Double) = 40 + (abs(lon) % 50).toInt()

    private fun openMeteo(lat: Double, lon: Double) = JSONObject()
        .put("latitude", lat).put("longitude", lon)
        .put("current", JSONObject().put("time", "now").put("interval", 900)
            .put("temperature_2m", temperatureAt(lat))
            .put("weather_code", if (humidityAt(lon) > 80) 61 else 1)
            .put("relative_humidity_2m", humidityAt(lon))).toString()

    private fun metNo(lat: Double, lon: Double) = JSONObject().put("type", "Feature")
        .put("properties", JSONObject().put("timeseries", JSONArray().put(JSONObject().put("time", "now")
            .put("data", JSONObject()
                .put("instant", JSONObject().put("details", JSONObject()
                    .put("air_temperature", temperatureAt(lat)).put("relative_humidity", humidityAt(lon).toDouble())))
                .put("next_1_hours", JSONObject().put("summary", JSONObject()
                    .put("symbol_code", if (humidityAt(lon) > 80) "rain" else "fair_day"))))))).toString()

    /** この端末の位置（最後の測位）を置き、天気の 2 つのホストをこのサーバーへ向ける。 */
    fun install(context: Context) {
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") LocalHttpsHandler() else null }
        } catch (_: Error) {
            // 同じ JVM で既に入っている。ポートはプロパティから読むので、そのまま使える。
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = System.getProperty("weather.lat", "35.68").toDouble()
            longitude = System.getProperty("weather.lon", "139.76").toDouble()
            time = System.currentTimeMillis()
        })
    }

    fun stop() = server.stop(0)

    private class LocalHttpsHandler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host != "api.open-meteo.com" && u.host != "api.met.no") throw IOException("no network here: ${u.host}")
            return URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), u.file).openConnection()
        }
    }

    private companion object {
        const val PORT_PROPERTY = "weather.standInPort"
    }
}
