/*
 * Lists the display destinations, each with a stored code and a localized label. fromCode returns
 * null for null or unknown codes.
 */
package jp.cylevio.g2runhud.core

/** 表示の出力先。 */
enum class OutputMode(val code: String) {
    G2_DIRECT("g2Direct"),
    EVEN_HUB("evenHub");

    fun label(lang: AppLanguage): String = when (this) {
        G2_DIRECT -> lang.tr("Even G2 に直接接続", "Connect directly to Even G2")
        EVEN_HUB -> lang.tr("Even Hub アプリへ中継", "Relay to the Even Hub app")
    }

    companion object {
        fun fromCode(code: String?): OutputMode? = entries.find { it.code == code }
    }
}
