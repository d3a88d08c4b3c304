/*
 * Holds one snapshot of running metrics for the G2 display and turns it into text. merged()
 * overlays numeric values from a short-key map onto a copy, so a caller can apply partial updates
 * one message at a time. The getters, largeValue and g2DisplayText read the fields together with
 * the HudOptions flags. g2DisplayText joins up to four rows with newlines. A value of -1 in
 * headingDeg or lapSec, and 0 in most other fields, means there is no data.
 */
package jp.cylevio.g2runhud.core

import java.util.Locale
import kotlin.math.roundToInt

/** G2 に表示するランニングデータ */
data class RunData(
    val paceMinKm: Double      = 0.0,
    val heartRate: Int         = 0,
    val distanceKm: Double     = 0.0,
    val elapsedSec: Int        = 0,
    val cadence: Int           = 0,       // 歩/分 (spm)
    val verticalRatio: Double  = 0.0,     // %
    val strideLenM: Double     = 0.0,     // m
    val speedKmh: Double       = 0.0,
    val totalAscentM: Int      = 0,
    val timerSec: Int          = 0,       // タイマー秒
    val vertOscMm: Double      = 0.0,     // Vertical Oscillation mm, 0=未対応
    val powerW: Int            = 0,       // ランニングパワー W, 0=未接続
    val altitudeM: Double      = 0.0,     // 絶対標高 m
    val calories: Int          = 0,       // kcal
    val headingDeg: Int        = -1,      // コンパス方位 0-360, -1=未対応
    val lapSec: Int            = -1,      // 現在ラップのタイム秒, -1=ラップなし
    val lapDistanceKm: Double  = 0.0,     // 現在ラップの距離 km
    val lapSpeedKmh: Double    = 0.0,     // 現在ラップの平均速度 km/h
) {
    // ── フォーマット済み文字列 ────────────────────────────────────────

    val formattedPace: String get() {
        // Paces at or below zero, or at 30 min/km or slower, show the placeholder.
        if (paceMinKm <= 0 || paceMinKm >= 30) return "--:--"
        // Truncates to whole seconds, for example 5.25 min/km becomes 315 s and "5:15". largeValue
        // rounds instead, so the two results can differ by one second.
        val t = (paceMinKm * 60).toInt()
        return "${t / 60}:${formatUs("%02d", t % 60)}"
    }

    /**
     * The hour part is dropped under one hour, for example 754 s gives "12:34".
     */
    val formattedElapsed: String get() = formatSeconds(elapsedSec)

    val formattedTimer: String get() = formatSeconds(timerSec)

    /**
     * Only -1 or below means there is no lap, so a lap at 0 seconds still counts.
     */
    val hasLap: Boolean get() = lapSec >= 0

    val formattedLapTime: String get() = if (hasLap) formatSeconds(lapSec) else "--:--"

    val formattedLapDistance: String get() = if (hasLap) formatUs("%.2f", lapDistanceKm) else "--"

    val formattedLapPace: String get() {
        // Speeds of 2 km/h or less give the placeholder, which also keeps the division below away
        // from zero.
        if (!hasLap || lapSpeedKmh <= 2.0) return "--:--"
        // Seconds per km come from the speed, for example 12 km/h gives 3600/12 = 300 s and
        // "5:00".
        val t = (3600.0 / lapSpeedKmh).roundToInt()
        return "${t / 60}:${formatUs("%02d", t % 60)}"
    }

    /** フル時間フォーマット (常に H:MM:SS) */
    val formattedElapsedFull: String get() = formatSecondsFull(elapsedSec)
    /**
     * Always shows hours, for example 754 s gives "0:12:34".
     */
    val formattedTimerFull:   String get() = formatSecondsFull(timerSec)

    /** 大字表示用の値文字列 (showPace / showSpeed 設定に従う) */
    fun largeValue(o: HudOptions): String? {
        // Null tells the caller that large display is off.
        if (!o.useLarge) return null
        return if (o.showPace) {
            // This return leaves the whole function with the placeholder.
            if (paceMinKm <= 0 || paceMinKm >= 30) return "--:--"
            val t = (paceMinKm * 60).roundToInt()
            "${t / 60}:${formatUs("%02d", t % 60)}"
        } else {
            // Rounds to one decimal before the check, so 0.14 km/h becomes 0.1 and shows "--",
            // while 0.15 becomes 0.2 and is shown.
            val kmh = (speedKmh * 10).roundToInt() / 10.0
            if (kmh > 0.1) formatUs("%.1f", kmh) else "--"
        }
    }

    /**
     * G2 小文字スクロール表示用の全データをまとめた1テキストを生成。
     * 行1: ペース/速度、行2: ケイデンス/VR/ストライド/VOSC/ラップ、行3: HR/距離/パワー、行4: タイム/標高/カロリー。
     */
    fun g2DisplayText(o: HudOptions, skipSpeedPace: Boolean = false): String {
        // At least one space is used even when itemSpacing is zero or negative.
        val sep = " ".repeat(maxOf(1, o.itemSpacing))
        val lines = mutableListOf<String>()

        // 行1: ペース / 速度
        if (!skipSpeedPace) {
            val row1 = mutableListOf<String>()
            if (o.showPace)  row1.add("${formattedPace}/km")
            if (o.showSpeed) row1.add(if (speedKmh > 0) formatUs("%.1fkm/h", speedKmh) else "--km/h")
            // A row left empty by the options is skipped, so the result can have fewer than four
            // lines or be empty.
            if (row1.isNotEmpty()) lines.add(row1.joinToString(sep))
        }

        // 行2: ケイデンス / VR / ストライド
        val row2 = mutableListOf<String>()
        if (o.showCadence)       row2.add(if (cadence > 0) "${cadence}spm" else "--spm")
        if (o.showVerticalRatio) row2.add(if (verticalRatio > 0) formatUs("%.1f%%VR", verticalRatio) else "--%VR")
        if (o.showStride)        row2.add(if (strideLenM > 0) formatUs("%.2fm", strideLenM) else "--m")
        if (o.showVerticalOsc)   row2.add(if (vertOscMm > 0) formatUs("%.0fmm", vertOscMm) else "--mm")
        if (o.showLapTime)       row2.add("LAP:${formattedLapTime}")
        if (o.showLapDistance)   row2.add("L${formattedLapDistance}km")
        if (o.showLapAverage) {
            // Lap pace also appears when both pace and speed are off, so lap average is never
            // empty when enabled.
            if (o.showPace || !o.showSpeed) row2.add("L${formattedLapPace}/km")
            if (o.showSpeed) row2.add(if (lapSpeedKmh > 0) formatUs("L%.1fkm/h", lapSpeedKmh) else "L--km/h")
        }
        if (row2.isNotEmpty()) lines.add(row2.joinToString(sep))

        // 行3: HR / 距離 / パワー
        val row3 = mutableListOf<String>()
        if (o.showHeartRate) row3.add(if (heartRate > 0) "HR:$heartRate" else "HR:--")
        // Distance is always numeric and shows 0.00km before any data.
        if (o.showDistance)  row3.add(formatUs("%.2fkm", distanceKm))
        if (o.showPower)     row3.add(if (powerW > 0) "${powerW}W" else "--W")
        if (row3.isNotEmpty()) lines.add(row3.joinToString(sep))

        // 行4: タイム / 標高 / カロリー
        val row4 = mutableListOf<String>()
        if (o.showTimerTime)   row4.add("TT:${formattedTimer}")
        if (o.showElapsed)     row4.add("ET:${formattedElapsed}")
        // Zero ascent shows "0m+" instead of a placeholder.
        if (o.showTotalAscent) row4.add(if (totalAscentM > 0) "${totalAscentM}m+" else "0m+")
        // Altitudes at or below zero show "--m".
        if (o.showAltitude)    row4.add(if (altitudeM > 0) formatUs("%.0fm", altitudeM) else "--m")
        if (o.showCalories)    row4.add(if (calories > 0) "${calories}kcal" else "--kcal")
        if (row4.isNotEmpty()) lines.add(row4.joinToString(sep))

        // No trailing newline is added.
        return lines.joinToString("\n")
    }

    // ── Merge helper ─────────────────────────────────────────────────

    /** msg に含まれる短縮キーの数値で上書きしたコピーを返す (キーが無い・数値でない項目は現在値のまま) */
    fun merged(msg: Map<*, *>): RunData {
        // Any Number type is accepted. A missing key, a non-number or null gives null, so the
        // current value is kept. toInt truncates doubles.
        fun Map<*, *>.d(k: String)        = (this[k] as? Number)?.toDouble()
        fun Map<*, *>.i(k: String)        = (this[k] as? Number)?.toInt()
        // Returns a new instance and leaves this one unchanged.
        return copy(
            paceMinKm      = msg.d("p")  ?: paceMinKm,
            heartRate      = msg.i("h")  ?: heartRate,
            distanceKm     = msg.d("d")  ?: distanceKm,
            elapsedSec     = msg.i("e")  ?: elapsedSec,
            cadence        = msg.i("c")  ?: cadence,
            verticalRatio  = msg.d("v")  ?: verticalRatio,
            strideLenM     = msg.d("s")  ?: strideLenM,
            speedKmh       = msg.d("sp") ?: speedKmh,
            totalAscentM   = msg.i("ta") ?: totalAscentM,
            timerSec       = msg.i("tt") ?: timerSec,
            vertOscMm      = msg.d("vo") ?: vertOscMm,
            powerW         = msg.i("pw") ?: powerW,
            altitudeM      = msg.d("al") ?: altitudeM,
            calories       = msg.i("ca") ?: calories,
            headingDeg     = msg.i("hd") ?: headingDeg,
            lapSec         = msg.i("lt") ?: lapSec,
            lapDistanceKm  = msg.d("ld") ?: lapDistanceKm,
            lapSpeedKmh    = msg.d("ls") ?: lapSpeedKmh,
        )
    }

    companion object {
        private fun formatSeconds(s: Int): String {
            // For example, 3725 s gives h=1, m=2 and sec=5, which formats as "1:02:05".
            val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
            return if (h > 0) formatUs("%d:%02d:%02d", h, m, sec)
            else              formatUs("%d:%02d",      m, sec)
        }

        private fun formatSecondsFull(s: Int): String =
            formatUs("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    }
}

/** Formats with Locale.US, so decimals always use a dot separator. */
internal fun formatUs(fmt: String, vararg args: Any?): String = String.format(Locale.US, fmt, *args)
