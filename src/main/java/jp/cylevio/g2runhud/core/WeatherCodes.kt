/*
 * Converts WMO numeric codes and MET Norway symbol strings into one shared set of (label, tag)
 * pairs. Ranges and lists of related codes collapse onto a single pair. The two sources do not
 * always agree, for example WMO 3 gives "Overcast" while "cloudy" gives "Cloudy".
 */
package jp.cylevio.g2runhud.core

/** Maps weather-API condition codes to a short Japanese label and an English
 *  tag. Unknown codes map to a pair of empty strings. */
object WeatherCodes {

    /** WMO weather interpretation code -> (label, tag). */
    fun wmo(code: Int): Pair<String, String> = when (code) {
        0 -> "快晴" to "Clear"
        1 -> "晴" to "Fair"
        2 -> "晴曇" to "P.Cloudy"
        3 -> "曇" to "Overcast"
        // Both codes map to fog; any code not listed falls through to the empty pair.
        45, 48 -> "霧" to "Fog"
        in 51..55 -> "霧雨" to "Drizzle"
        in 61..65 -> "雨" to "Rain"
        66, 67 -> "氷雨" to "Sleet"
        in 71..75 -> "雪" to "Snow"
        77 -> "霰" to "Snow Grains"
        in 80..82 -> "驟雨" to "Showers"
        85, 86 -> "驟雪" to "Snow Shwr"
        95 -> "雷雨" to "Storm"
        96, 99 -> "雷雹" to "Hail Storm"
        else -> "" to ""
    }

    /** MET Norway symbol code -> (label, tag). The "_day"/"_night" style suffix is ignored. */
    fun metNo(symbol: String): Pair<String, String> {
        // Example: "rain_day" becomes "rain"; a symbol without an underscore is kept whole.
        val s = symbol.substringBefore("_")
        return when {
            // Tested before the exact names, so any symbol containing "thunder" maps to Storm
            // whatever its rain or snow part.
            s.contains("thunder") -> "雷雨" to "Storm"
            else -> when (s) {
                "clearsky" -> "快晴" to "Clear"
                "fair" -> "晴" to "Fair"
                "partlycloudy" -> "晴曇" to "P.Cloudy"
                "cloudy" -> "曇" to "Cloudy"
                "fog" -> "霧" to "Fog"
                "lightrain", "rain", "heavyrain" -> "雨" to "Rain"
                "lightrainshowers", "rainshowers", "heavyrainshowers" -> "驟雨" to "Showers"
                "lightsnow", "snow", "heavysnow" -> "雪" to "Snow"
                "sleet", "sleetshowers", "heavysleet", "lightsleet",
                "heavysleetshowers", "lightsleetshowers" -> "氷雨" to "Sleet"
                "snowshowers", "heavysnowshowers", "lightsnowshowers" -> "驟雪" to "Snow Shwr"
                else -> "" to ""
            }
        }
    }
}
