/*
 * Picks between Japanese and English strings through tr, resolving the language from a stored code
 * or from the device locale.
 */
package jp.cylevio.g2runhud.core

/**
 * アプリの表示言語。[tr] で日本語/英語のどちらを返すかが1か所で決まる。
 */
enum class AppLanguage(val code: String, val label: String) {
    JA("ja", "日本語"),
    EN("en", "English");

    fun tr(ja: String, en: String): String = if (this == JA) ja else en

    companion object {
        /**
         * Returns null for a null or unknown code.
         */
        fun fromCode(code: String?): AppLanguage? = entries.find { it.code == code }
        fun deviceDefault(localeLanguage: String): AppLanguage =
            if (localeLanguage.startsWith("ja")) JA else EN
    }
}
