/*
 * Ties together the G2 glasses connection, display manager, weather, Garmin data, settings and
 * relay server, and merges their changes into one main-thread notification for UI listeners. New
 * Garmin run data and settings changes call redraw, which hands the latest run data and options to
 * the display manager. In Even Hub mode the relay serves a JSON snapshot built on demand from the
 * same sources. G2 connection callbacks arrive through the Listener interface, then reset or start
 * the display and recompute whether HudService should run. The init block runs after settings,
 * garmin, g2, display and relay have been constructed above it.
 */
package jp.cylevio.g2runhud

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import jp.cylevio.g2runhud.ble.G2Connection
import jp.cylevio.g2runhud.core.AppLanguage
import jp.cylevio.g2runhud.core.HudOptions
import jp.cylevio.g2runhud.core.HudText
import jp.cylevio.g2runhud.core.OutputMode
import jp.cylevio.g2runhud.core.RelaySnapshot
import jp.cylevio.g2runhud.display.G2DisplayManager
import jp.cylevio.g2runhud.garmin.GarminManager
import jp.cylevio.g2runhud.relay.RelayServer
import jp.cylevio.g2runhud.service.HudService
import jp.cylevio.g2runhud.weather.WeatherService

/**
 * アプリの中枢。G2 接続・ディスプレイ・天気・Garmin・設定・リレー を所有し、
 * 変化は登録されたリスナーへメインスレッドで通知する。
 */
class Hud(private val context: Context) : G2Connection.Listener {

  /**
   * Created first because options, the weather language lambda and the init block all read from
   * it.
   */
  val settings = HudSettings(context)
  fun addListener(l: () -> Unit) {
    listeners += l
  }

  fun removeListener(l: () -> Unit) {
    listeners -= l
  }

  /**
   * Listeners take no arguments, so each one re-reads whatever state it needs when called.
   */
  private val listeners = mutableListOf<() -> Unit>()

  /**
   * Uses the main looper, so listener callbacks from changed run on the main thread whichever
   * thread called changed.
   */
  private val handler = Handler(Looper.getMainLooper())

  val weather: WeatherService = WeatherService(context, { options.language }, ::changed)
  val garmin: GarminManager = GarminManager(context, ::changed)
  fun updateService() {
    // For example, G2_DIRECT with the glasses IDLE gives false and stops the service, while
    // EVEN_HUB keeps it running with no glasses connected.
    val shouldRun =
        options.outputMode == OutputMode.EVEN_HUB ||
            g2.state == G2Connection.State.READY ||
            g2.state == G2Connection.State.CONNECTING ||
            g2.state == G2Connection.State.AUTHENTICATING ||
            g2.state == G2Connection.State.RECONNECTING
    // Demo mode stops the service whatever the connection state.
    if (!demo && shouldRun) HudService.start(context) else HudService.stop(context)
  }

  fun redraw() {
    // Called for each run-data update, each settings change and when G2 reaches READY.
    display.display(garmin.runData, options, demo)
    // Even Hub mode has no G2 display to ask for the weather; the weather's own interval checks
    // keep the fetches down.
    if (options.outputMode == OutputMode.EVEN_HUB) weather.requestAndUpdate()
  }

  val g2: G2Connection = G2Connection(context, this)
  /**
   * The display pulls weather text, a weather refresh and phone battery through these lambdas
   * rather than holding the services.
   */
  val display: G2DisplayManager =
      G2DisplayManager(g2, { weatherLine() }, { weather.requestAndUpdate() }, { phoneBattery() })
  val relay = RelayServer(::snapshotJson)
  val options: HudOptions
    get() = settings.options
  val language: AppLanguage
    get() = options.language

  var demo: Boolean = false
    private set

  /** 直近の G2 ログ行。 */
  var lastG2Log: String? = null
    private set

  // ── 接続状態・スキャン結果 ──
  var glassesFound: List<G2Connection.FoundGlasses> = emptyList()
    private set

  private var notifyPosted = false

  init {
    garmin.onRunData = { redraw() }
    settings.addListener { old, new ->
      if (old.outputMode != new.outputMode) applyOutputMode(new.outputMode)
      redraw()
      changed()
    }
    // Called after onRunData is set, so the redraw callback is in place before Garmin is
    // initialized.
    garmin.initialize()

    // Settings listeners fire only on change, so a persisted EVEN_HUB mode has to start the relay
    // here at startup.
    if (options.outputMode == OutputMode.EVEN_HUB) relay.start()
  }

  private fun applyOutputMode(mode: OutputMode) {
    when (mode) {
      OutputMode.G2_DIRECT -> relay.stop()
      OutputMode.EVEN_HUB -> {
        // Switching to Even Hub stops any scan and drops the direct G2 link before the relay
        // starts.
        g2.stopScan()
        g2.disconnect()
        relay.start()
      }
    }
    Log.d(TAG, "出力先 = ${mode.code}")
    // Re-evaluated because shouldRun depends on the output mode.
    updateService()
  }

  /** 出力先ごとの状態文。 */
  fun getServiceText(): String {
    if (options.outputMode == OutputMode.EVEN_HUB) {
      return language.tr("Even Hub アプリへ中継中", "Relaying to the Even Hub app")
    }
    return if (g2.state == G2Connection.State.READY) {
      language.tr("G2 に表示中", "Showing on G2")
    } else {
      language.tr("G2 に再接続中", "Reconnecting to G2")
    }
  }

  // ── 変化通知 ──

  /** 複数回呼ばれても、投稿済みの通知が処理されるまでは 1 回の通知にまとめる。 */
  fun changed() {
    // Three changed calls before the main loop runs give one listener pass; the flag is cleared
    // before listeners run, so a changed call from inside a listener schedules another pass.
    if (notifyPosted) return
    notifyPosted = true
    handler.post {
      notifyPosted = false
      // 通知中にリスナーが解除されうるので、コピーを走査する。
      for (l in listeners.toList()) l()
    }
  }

  // ── 表示ヘルパー ──

  fun weatherLine(): String =
      HudText.weatherLine(weather.temperature, weather.weatherDesc, weather.humidity)

  /** スマホのバッテリー表示文字列。 */
  fun phoneBattery(): String {
    if (demo) return "82%"
    // With a null receiver this only returns the current sticky battery intent and registers
    // nothing, so nothing needs unregistering.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    if (intent == null) return "--"
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // Missing or invalid extras give "--", and the scale check also keeps the division below from
    // dividing by zero.
    if (level < 0 || scale <= 0) return "--"
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    val charging =
        status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    // Level 45 with scale 100 passes 0.45 to roundPercent; a FULL status also counts as charging.
    return HudText.battery(HudText.roundPercent(level.toFloat() / scale), charging)
  }

  /** リレーへ送る現在スナップショット（JSON 文字列）。 */
  private fun snapshotJson(): String {
    val options = options
    val data = garmin.runData
    val large = data.largeValue(options)
    val g2Text = data.g2DisplayText(options, large != null)
    // Null until Garmin has delivered a message; otherwise the milliseconds since the last one,
    // truncated to Int.
    val lastDataAgeMs = garmin.lastMessageAt?.let { (System.currentTimeMillis() - it).toInt() }
    // For g2Display, empty text gives an empty list instead of the single empty string split would
    // return; "a\nb" becomes ["a", "b"].
    return RelaySnapshot(
            2,
            language = options.language.code,
            outputMode = options.outputMode.code,
            messageCount = garmin.messageCount,
            lastDataAgeMs = lastDataAgeMs,
            garminConnected = garmin.isConnected,
            data = data,
            g2Display = if (g2Text.isEmpty()) emptyList() else g2Text.split("\n"),
            largeValue = large,
            weather = weatherLine(),
            compass = HudText.compass(data.headingDeg, options.language),
            phoneBattery = phoneBattery(),
        )
        .toJson()
  }

  fun startDemo() {
    demo = true
    garmin.startDemo()
    weather.setDemo()
    updateService()
    redraw()
    changed()
  }

  /** G2Connection.Listener の実装。 */
  override fun onStateChanged(state: G2Connection.State) {
    when (state) {
      // On READY the display session starts, with redraw handed over as its callback.
      G2Connection.State.READY -> display.onConnected { redraw() }
      // 切断（IDLE）と再接続待ち（RECONNECTING）の両方で表示側の状態をクリアする。
      G2Connection.State.IDLE,
      G2Connection.State.RECONNECTING -> display.onDisconnected()
      else -> {}
    }
    // Every state change, including those not matched above, re-evaluates the service and notifies
    // the UI.
    updateService()
    changed()
  }

  override fun onGlassesFound(glasses: List<G2Connection.FoundGlasses>) {
    glassesFound = glasses
    changed()
  }

  override fun onBattery(level: Int?, charging: Boolean?) {
    // A null level or charging flag leaves the display's previous value in place.
    level?.let { display.glassesBatteryLevel = it }
    charging?.let { display.glassesCharging = it }
    changed()
  }

  override fun onLog(line: String) {
    lastG2Log = line
    changed()
  }

  companion object {
    private const val TAG = "Hud"
  }
}
