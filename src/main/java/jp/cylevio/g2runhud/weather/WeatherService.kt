/*
 * Fetches the current temperature, humidity and a weather description for the device's position,
 * and keeps the last good values for readers to show. requestAndUpdate checks demo mode, location
 * permission, the hourly refresh interval, the one-minute retry interval and whether a fetch is
 * already running. It then uses the newest cached fix, or asks for a single fresh fix, and passes
 * the coordinates to fetch. fetch tries both HTTP providers in turn on one background thread and
 * posts the outcome back to the main looper, which updates the fields and the status. A failure
 * changes only the status, so older readings stay visible.
 */
package jp.cylevio.g2runhud.weather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import jp.cylevio.g2runhud.core.AppLanguage
import jp.cylevio.g2runhud.core.WeatherCodes
import org.json.JSONObject

/**
 * 現在地の気温・湿度・天気を Open-Meteo / met.no から取得する。
 * 失敗時は旧値を保持し、ステータスに理由を表示する。
 */
class WeatherService(
    private val context: Context,
    private val language: () -> AppLanguage,
    private val onChange: () -> Unit
) {
    /**
     * Brings results from the io thread back to the main looper, so fetching, preferMetNo and
     * lastFetchAt are written there and not on the worker.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Has one worker thread, so queued tasks run one at a time; the fetching flag also keeps a
     * second fetch from being queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Null until the first successful fetch or setDemo.
     */
    @Volatile var temperature: Double? = null; private set
    @Volatile var humidity: Int? = null; private set
    @Volatile private var descJa = ""
    @Volatile private var descEn = ""
    /**
     * Resolved against the current language on every read, so changing language needs no new
     * fetch.
     */
    val weatherDesc: String get() = language().tr(descJa, descEn)
    /**
     * Every assignment calls onChange, even when the text is the same. The result handler assigns
     * status last, so listeners see the new values already in place.
     */
    var status: String = language().tr("未取得", "Not fetched yet"); private set(value) { field = value; onChange() }

    /**
     * Uptime timestamps in milliseconds, where 0 means it has never happened.
     */
    private var lastFetchAt = 0L
    private var lastAttemptAt = 0L
    private var fetching = false
    private var demo = false

    val hasPermission: Boolean
        get() = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /** 許可があり、取得間隔を満たしていれば位置取得→天気取得を走らせる */
    fun requestAndUpdate(force: Boolean = false) {
        if (demo) return
        if (!hasPermission) {
            status = language().tr(
                "位置情報が許可されていません（設定 > アプリ > G2 Run HUD > 権限 で許可してください）",
                "Location is not allowed (Settings > Apps > G2 Run HUD > Permissions)"
            )
            return
        }
        val now = SystemClock.uptimeMillis()
        if (!force) {
            // Example: a fetch succeeds at 1,000,000 ms and the next call comes at 2,000,000 ms.
            // The gap of 1,000,000 is under 3,600,000, so the call is skipped. force skips both
            // interval checks but not the fetching check.
            if (lastFetchAt > 0 && now - lastFetchAt < FETCH_INTERVAL_MS) return
            if (lastAttemptAt > 0 && now - lastAttemptAt < RETRY_INTERVAL_MS) return
        }
        if (fetching) return
        // Stamped before any location is found, so a failed location request or fetch is also
        // limited to one try per minute.
        lastAttemptAt = now
        lastKnownLocation()?.let { loc ->
            fetch(loc.latitude, loc.longitude)
            // Returns from requestAndUpdate itself, not just from the lambda.
            return
        }
        status = language().tr("現在地を取得中...", "Getting your location...")
        requestSingleLocation()
    }

    private fun lastKnownLocation(): Location? {
        return try {
            // Only enabled providers are asked, and the fix with the newest time wins. Its age is
            // not compared with the current time.
            val providers = locationManager.getProviders(true)
            providers.mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
    }

    private fun requestSingleLocation() {
        // Prefers the network provider over GPS. If neither is enabled, it sets the status and
        // returns without requesting anything.
        val provider = when {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> {
                status = language().tr("位置情報がオフです", "Location is turned off"); return
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 and later: a one-shot request with no cancellation signal. The callback
                // runs on the main executor and can receive null.
                locationManager.getCurrentLocation(provider, null, context.mainExecutor) { loc ->
                    if (loc != null) {
                        fetch(loc.latitude, loc.longitude)
                    } else {
                        status = language().tr("位置情報の取得に失敗", "Location failed")
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                locationManager.requestSingleUpdate(provider, object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        fetch(loc.latitude, loc.longitude)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }, Looper.getMainLooper())
            }
        } catch (e: Exception) {
            status = language().tr("位置情報の取得に失敗", "Location failed") + ": ${e.message}"
        }
    }

    private fun fetch(lat: Double, lon: Double) {
        // Blocks a second fetch and also any location callback that arrives after setDemo.
        if (fetching || demo) return
        fetching = true
        lastAttemptAt = SystemClock.uptimeMillis()
        status = language().tr("天気を取得中...", "Fetching weather...")
        // Copies the preference on the calling thread, so the background task works from a
        // snapshot.
        val preferMetNo = preferMetNo
        io.execute {
            val providers = if (preferMetNo) {
                listOf("met.no", "Open-Meteo")
            } else {
                listOf("Open-Meteo", "met.no")
            }
            var result: Result? = null
            var failure = ""
            // An unreadable response (null) or an exception records a failure message and moves on
            // to the next provider. Only the last provider's message is kept.
            for (provider in providers) {
                try {
                    result = when (provider) {
                        "met.no" -> fetchMetNo(lat, lon)
                        else -> fetchOpenMeteo(lat, lon)
                    }?.copy(provider = provider)
                    if (result != null) break
                    failure = language().tr(
                        "取得失敗: APIレスポンスを解析できません",
                        "Failed: unreadable API response"
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "$provider の取得に失敗", e)
                    failure = language().tr(
                        "取得失敗",
                        "Failed"
                    ) + ": ${e.message ?: e.javaClass.simpleName}${if (provider == "met.no") " (met.no)" else ""}"
                }
            }
            // Runs on the main looper and clears fetching whether the fetch failed or succeeded.
            handler.post {
                fetching = false
                // setDemo() during the fetch keeps the demo values.
                if (demo) return@post
                val r = result
                if (r == null) {
                    status = failure
                    return@post
                }
                temperature = r.temperature
                // Missing humidity or a missing description keeps the previous values. Temperature
                // is always replaced.
                r.humidity?.let { humidity = it }
                r.desc?.let { descJa = it.first; descEn = it.second }
                // The provider that succeeded is tried first next time, so a success from
                // Open-Meteo switches back to preferring it.
                this@WeatherService.preferMetNo = r.provider == "met.no"
                lastFetchAt = SystemClock.uptimeMillis()
                // Uses the device's default time zone, for example "07:12".
                val time = SimpleDateFormat("HH:mm", Locale.US).format(Date())
                status = language().tr("更新", "Updated") + " $time (${r.provider})"
            }
        }
    }

    /**
     * provider is blank until fetch fills it with copy.
     */
    private data class Result(
        val temperature: Double,
        val humidity: Int?,
        val desc: Pair<String, String>?,
        val provider: String = ""
    )

    private var preferMetNo = false

    private fun fetchOpenMeteo(lat: Double, lon: Double): Result? {
        val endpoint =
            "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weather_code,relative_humidity_2m"
        // A malformed body throws JSONException, which fetch catches. A missing "current" object
        // gives null.
        val current = JSONObject(get(endpoint)).optJSONObject("current") ?: return null
        if (!current.has("temperature_2m")) return null
        return Result(
            temperature = current.getDouble("temperature_2m"),
            humidity = if (current.has("relative_humidity_2m")) current.getInt("relative_humidity_2m") else null,
            desc = if (current.has("weather_code")) WeatherCodes.wmo(current.getInt("weather_code")) else null
        )
    }

    private fun fetchMetNo(lat: Double, lon: Double): Result? {
        val endpoint = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=$lat&lon=$lon"
        // Treats the first timeseries entry as the current conditions.
        val timeseries = JSONObject(get(endpoint))
            .optJSONObject("properties")
            ?.optJSONArray("timeseries")
            ?.optJSONObject(0) ?: return null
        val data = timeseries.optJSONObject("data") ?: return null
        val details = data.optJSONObject("instant")?.optJSONObject("details") ?: return null
        if (!details.has("air_temperature")) return null
        // Uses the next-hour summary and falls back to the six-hour one. An empty symbol code
        // leaves the description null.
        val summary = (data.optJSONObject("next_1_hours") ?: data.optJSONObject("next_6_hours"))
            ?.optJSONObject("summary")
            ?.optString("symbol_code")
        return Result(
            temperature = details.getDouble("air_temperature"),
            humidity = if (details.has("relative_humidity")) {
                // Rounds half up, for example 57.5 becomes 58.
                Math.round(details.getDouble("relative_humidity")).toInt()
            } else null,
            desc = summary?.takeIf { it.isNotEmpty() }?.let(WeatherCodes::metNo)
        )
    }

    /**
     * Blocking call, run only from the io task. Any status other than 200 throws, for example
     * "HTTP 503", and that text ends up in the status message.
     */
    private fun get(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = REQUEST_TIMEOUT_MS
            readTimeout = REQUEST_TIMEOUT_MS
            setRequestProperty("User-Agent", "G2RunHUD/1.0 jp.example.g2runhud")
        }
        try {
            val code = c.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP $code")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    companion object {
        private const val TAG = "Weather"
        /**
         * Refresh every hour after a success, retry after one minute, and allow 10 seconds each
         * for connect and for read.
         */
        private const val FETCH_INTERVAL_MS = 3_600_000L
        private const val RETRY_INTERVAL_MS = 60_000L
        private const val REQUEST_TIMEOUT_MS = 10_000
    }

    /** デモ値を設定し、以降の取得を止める */
    fun setDemo() {
        // Set first so that later requestAndUpdate and fetch calls return at once.
        demo = true
        temperature = 22.0
        descJa = "晴"
        descEn = "Fair"
        humidity = 58
        // A fixed status text; this assignment is what notifies listeners of the demo values.
        status = language().tr("更新", "Updated") + " 07:12 (Open-Meteo)"
    }
}
