/*
 * Immutable HUD settings covering per-item visibility flags, line spacing, UI language and output
 * mode. By default it shows pace, heart rate, distance, elapsed time, cadence and stride.
 */
package jp.cylevio.g2runhud.core

/** HUDの表示項目、行間、言語、出力モード。 */
data class HudOptions(
    val showPace: Boolean = true,
    val showHeartRate: Boolean = true,
    val showDistance: Boolean = true,
    val showElapsed: Boolean = true,
    val showCadence: Boolean = true,
    val showStride: Boolean = true,
    val showSpeed: Boolean = false,
    val showTotalAscent: Boolean = false,
    val showTimerTime: Boolean = false,
    val showPower: Boolean = false,
    val showAltitude: Boolean = false,
    val showCalories: Boolean = false,
    val showLargePace: Boolean = false,
    val showLapTime: Boolean = false,
    val showLapDistance: Boolean = false,
    val showLapAverage: Boolean = false,
    val showVerticalRatio: Boolean = false,
    val showVerticalOsc: Boolean = false,
    val itemSpacing: Int = 5,
    // UI文言の表示言語。
    val language: AppLanguage = AppLanguage.JA,
    /** HUD出力モード。 */
    val outputMode: OutputMode = OutputMode.G2_DIRECT,
) {
    /** 大きい表示が有効で、ペースか速度を表示する場合に true。 */
    val useLarge: Boolean
        get() = showLargePace && (showPace || showSpeed)

    /**
     * Allowed range for itemSpacing; the constructor does not clamp to it, so callers must keep
     * values within 1..20.
     */
    companion object {
        const val MIN_SPACING = 1
        const val MAX_SPACING = 20
    }
}
