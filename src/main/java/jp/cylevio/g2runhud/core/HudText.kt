/*
 * Formats the strings shown on the HUD: 16-point compass names, a weather line, battery text, and
 * a four-line clock block. bottomAligned pads a block with leading blank lines up to a fixed line
 * count. Every function is stateless, so callers build the pieces first, join them with clockText
 * and then align the result.
 */
package jp.cylevio.g2runhud.core

import java.util.Locale
import kotlin.math.roundToInt

/** HUD に出す文字列の整形。 */
object HudText {

    private val dirsJa = listOf("北", "北北東", "北東", "東北東", "東", "東南東", "南東", "南南東",
        "南", "南南西", "南西", "西南西", "西", "西北西", "北西", "北北西")
    private val dirsEn = listOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")

    /** deg(0-359)+言語 -> 16方位（deg<0 は空） */
    fun compass(deg: Int, lang: AppLanguage): String {
        if (deg < 0) return ""
        // Adding 11.25 centers each 22.5-degree sector on its compass point, and % 16 wraps the
        // last sector back to north. For example, deg 350 gives 361.25 / 22.5, which truncates to
        // 16 and then wraps to index 0.
        val i = (((deg + 11.25) / 22.5).toInt()) % 16
        return if (lang == AppLanguage.JA) dirsJa[i] else dirsEn[i]
    }

    /** "23°C 晴れ 54%" / "" */
    fun weatherLine(temperature: Double?, desc: String, humidity: Int?): String {
        if (temperature == null) return ""
        var s = String.format(Locale.US, "%.0f°C", temperature)
        if (desc.isNotEmpty()) s += " $desc"
        if (humidity != null) s += " ${humidity}%"
        return s
    }

    /** "82%+"（充電中） / "82%" / "--" */
    fun battery(levelPercent: Int?, charging: Boolean?): String {
        if (levelPercent == null || levelPercent < 0) return "--"
        val s = if (charging == true) "+" else ""
        return "$levelPercent%$s"
    }

    /** 時刻・天気・方位・バッテリー（G: グラス, H: 端末）を 4 行にまとめる。 */
    fun clockText(time: String, weather: String, heading: String, glassesBattery: String, phoneBattery: String): String =
        "$time\n$weather\n$heading\nG:$glassesBattery H:$phoneBattery"

    /**
     * 上に空行を積んで maxLines 行分の下寄せにする。
     * 空文字のときは空白 1 文字を出す。
     */
    fun bottomAligned(text: String, maxLines: Int = HudLayout.MAX_LINES): String {
        // An empty text counts as one line because a single space is emitted in its place. For
        // example, maxLines 5 with a 4-line text adds one leading newline.
        val n = if (text.isEmpty()) 1 else text.split("\n").size
        val need = maxOf(0, maxLines - n)
        return "\n".repeat(need) + text.ifEmpty { " " }
    }

    /** 0-1 の割合を 0-100 の整数へ四捨五入 */
    fun roundPercent(fraction: Float): Int = (fraction * 100).roundToInt()
}
