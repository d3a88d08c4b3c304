/*
 * Holds the state for one relay response and turns it into JSON text. Run data is nested under
 * "data", and the nullable values are written as JSON null.
 */
package jp.cylevio.g2runhud.core

import org.json.JSONArray
import org.json.JSONObject

/** Even Hub アプリへ中継する 1 回分の状態。[toJson] で JSON 文字列にする。 */
data class RelaySnapshot(
    val version: Int,
    val language: String,
    val outputMode: String,
    val messageCount: Int,
    val lastDataAgeMs: Int?,
    val garminConnected: Boolean,
    val data: RunData,
    val g2Display: List<String>,
    val largeValue: String?,
    val weather: String,
    val compass: String,
    val phoneBattery: String,
) {
    fun toJson(): String = JSONObject().apply {
        put("version", version)
        put("language", language)
        put("outputMode", outputMode)
        put("messageCount", messageCount)
        // org.json drops a key whose value is Kotlin null, so JSONObject.NULL is used to keep
        // "lastDataAgeMs" present with a null value. "largeValue" below is handled the same way.
        put("lastDataAgeMs", lastDataAgeMs ?: JSONObject.NULL)
        put("garminConnected", garminConnected)
        // Fields are copied one by one. A RunData field that is not listed here is never sent.
        put("data", JSONObject().apply {
            put("paceMinKm", data.paceMinKm)
            put("heartRate", data.heartRate)
            put("distanceKm", data.distanceKm)
            put("elapsedSec", data.elapsedSec)
            put("cadence", data.cadence)
            put("verticalRatio", data.verticalRatio)
            put("strideLenM", data.strideLenM)
            put("speedKmh", data.speedKmh)
            put("totalAscentM", data.totalAscentM)
            put("timerSec", data.timerSec)
            put("vertOscMm", data.vertOscMm)
            put("powerW", data.powerW)
            put("altitudeM", data.altitudeM)
            put("calories", data.calories)
            put("headingDeg", data.headingDeg)
            put("lapSec", data.lapSec)
            put("lapDistanceKm", data.lapDistanceKm)
            put("lapSpeedKmh", data.lapSpeedKmh)
        })
        // JSONArray keeps the list order, so the display lines arrive in the same order as
        // g2Display.
        put("g2Display", JSONArray(g2Display))
        put("largeValue", largeValue ?: JSONObject.NULL)
        put("weather", weather)
        put("compass", compass)
        put("phoneBattery", phoneBattery)
    }.toString()
}
