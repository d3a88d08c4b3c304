/*
 * Persists HUD options in the private "hud" SharedPreferences file and tells listeners the old and
 * new values when they change. Options are loaded once at construction, and after that update is
 * the only path that replaces them. Each update clamps itemSpacing, saves, and then calls
 * listeners on the caller's thread. load and save must use the same keys, and a missing key falls
 * back to the HudOptions default. The help flag is stored separately and bypasses options and
 * listeners.
 */
package jp.cylevio.g2runhud

import android.content.Context
import android.content.SharedPreferences
import jp.cylevio.g2runhud.core.AppLanguage
import jp.cylevio.g2runhud.core.HudOptions
import jp.cylevio.g2runhud.core.OutputMode
import java.util.Locale

/**
 * HUD 設定の永続化（SharedPreferences）とリスナー通知。
 *
 * [options] は @Volatile 参照なので、他スレッドからも読み取れる。
 */
class HudSettings(context: Context) {
  private val prefs = context.getSharedPreferences("hud", Context.MODE_PRIVATE)

  /**
   * The whole object is swapped on each update, so a reader on another thread sees either the old
   * options or the new ones.
   */
  @Volatile var options: HudOptions = load()
    private set

  private val listeners = mutableListOf<(old: HudOptions, new: HudOptions) -> Unit>()

  fun addListener(l: (old: HudOptions, new: HudOptions) -> Unit) {
    listeners += l
  }

  /** 変更関数で設定を置き換え、変化があれば保存してリスナーへ通知する。 */
  fun update(change: (HudOptions) -> HudOptions) {
    val old = options
    // itemSpacing is clamped to 1..20 before the comparison, so a change to 25 stores 20, and if
    // 20 was already set the update does nothing.
    val new = change(old).let { it.copy(itemSpacing = it.itemSpacing.coerceIn(HudOptions.MIN_SPACING, HudOptions.MAX_SPACING)) }
    // Equal options skip both saving and notifying.
    if (new == old) return
    options = new
    // Saved before listeners run, so a listener that reads prefs sees the new values.
    save(new)
    // Iterates over a copy, so a listener may add listeners during the callback.
    for (l in listeners.toList()) l(old, new)
  }

  /** 初回起動ヘルプの表示済みフラグ。 */
  var helpShown: Boolean
    get() = prefs.getBoolean("help.shown", false)
    set(v) = prefs.edit().putBoolean("help.shown", v).apply()

  /**
   * Each key is read on its own, with HudOptions() supplying the defaults. A stored spacing
   * outside 1..20 is clamped. When fromCode gives null, language falls back to the device locale
   * language and output mode falls back to G2_DIRECT.
   */
  private fun load(): HudOptions {
    val d = HudOptions()
    return HudOptions(
        showPace = prefBool("hud.pace", d.showPace),
        showHeartRate = prefBool("hud.hr", d.showHeartRate),
        showDistance = prefBool("hud.dist", d.showDistance),
        showElapsed = prefBool("hud.elapsed", d.showElapsed),
        showCadence = prefBool("hud.cadence", d.showCadence),
        showStride = prefBool("hud.stride", d.showStride),
        showSpeed = prefBool("hud.speed", d.showSpeed),
        showTotalAscent = prefBool("hud.ascent", d.showTotalAscent),
        showTimerTime = prefBool("hud.timer", d.showTimerTime),
        showPower = prefBool("hud.power", d.showPower),
        showAltitude = prefBool("hud.altitude", d.showAltitude),
        showCalories = prefBool("hud.calories", d.showCalories),
        showLargePace = prefBool("hud.largePace", d.showLargePace),
        showLapTime = prefBool("hud.lapTime", d.showLapTime),
        showLapDistance = prefBool("hud.lapDist", d.showLapDistance),
        showLapAverage = prefBool("hud.lapAvg", d.showLapAverage),
        showVerticalRatio = prefBool("hud.vr", d.showVerticalRatio),
        showVerticalOsc = prefBool("hud.vo", d.showVerticalOsc),
        itemSpacing = prefs.getInt("hud.spacing", d.itemSpacing).coerceIn(HudOptions.MIN_SPACING, HudOptions.MAX_SPACING),
        language =
            AppLanguage.fromCode(prefs.getString("hud.language", null))
                ?: AppLanguage.deviceDefault(Locale.getDefault().language),
        outputMode = OutputMode.fromCode(prefs.getString("hud.outputMode", null))
                ?: OutputMode.G2_DIRECT,
    )
  }

  private fun prefBool(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

  /**
   * Writes every field in one batch; apply updates the in-memory values at once and writes to disk
   * in the background, and each key must match its key in load.
   */
  private fun save(o: HudOptions) {
    prefs.edit()
        .putBoolean("hud.pace", o.showPace)
        .putBoolean("hud.hr", o.showHeartRate)
        .putBoolean("hud.dist", o.showDistance)
        .putBoolean("hud.elapsed", o.showElapsed)
        .putBoolean("hud.cadence", o.showCadence)
        .putBoolean("hud.stride", o.showStride)
        .putBoolean("hud.speed", o.showSpeed)
        .putBoolean("hud.ascent", o.showTotalAscent)
        .putBoolean("hud.timer", o.showTimerTime)
        .putBoolean("hud.power", o.showPower)
        .putBoolean("hud.altitude", o.showAltitude)
        .putBoolean("hud.calories", o.showCalories)
        .putBoolean("hud.largePace", o.showLargePace)
        .putBoolean("hud.lapTime", o.showLapTime)
        .putBoolean("hud.lapDist", o.showLapDistance)
        .putBoolean("hud.lapAvg", o.showLapAverage)
        .putBoolean("hud.vr", o.showVerticalRatio)
        .putBoolean("hud.vo", o.showVerticalOsc)
        .putInt("hud.spacing", o.itemSpacing)
        .putString("hud.language", o.language.code)
        .putString("hud.outputMode", o.outputMode.code)
        .apply()
  }
}
