/*
 * The launcher screen, built in code like the other screens. It shows the Garmin link, the G2 link,
 * the output mode and the weather, and offers the actions the Hud parts expose. The status texts
 * are rewritten by refresh, which runs on every Hud change while the screen exists.
 */
package jp.cylevio.g2runhud

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import jp.cylevio.g2runhud.ble.G2Connection
import jp.cylevio.g2runhud.core.OutputMode
import jp.cylevio.g2runhud.ui.ButtonStyle
import jp.cylevio.g2runhud.ui.HelpActivity
import jp.cylevio.g2runhud.ui.Palette
import jp.cylevio.g2runhud.ui.SettingsActivity
import jp.cylevio.g2runhud.ui.applySystemBarInsets
import jp.cylevio.g2runhud.ui.button
import jp.cylevio.g2runhud.ui.card
import jp.cylevio.g2runhud.ui.dp
import jp.cylevio.g2runhud.ui.label
import jp.cylevio.g2runhud.ui.matchWidth
import jp.cylevio.g2runhud.ui.sectionHeader
import jp.cylevio.g2runhud.ui.topBar
import jp.cylevio.g2runhud.ui.vertical

/** メイン画面：Garmin・G2・出力先・天気の状態と操作。 */
class MainActivity : Activity() {

  /**
   * Reads App.hud on every access instead of keeping a copy, so each use sees what App.hud holds
   * at that moment.
   */
  private val hud: Hud
    get() = App.hud

  /**
   * Set in onCreate before build(), which reads p.secondary for the weather label. Swapping that
   * order would throw UninitializedPropertyAccessException.
   */
  private lateinit var p: Palette
  /**
   * These views are reassigned each time build() runs, so after onRestart refresh() writes into
   * the new layout.
   */
  private lateinit var garminText: TextView
  private lateinit var g2Text: TextView
  private lateinit var outputText: TextView
  private lateinit var weatherText: TextView
  private lateinit var foundList: LinearLayout

  /**
   * Kept in a field so that onDestroy passes to removeListener the same instance that onCreate
   * passed to addListener.
   */
  private val listener: () -> Unit = { refresh() }

  /**
   * Reads hud.language at every call, so a build() after onRestart picks up a changed language.
   */
  private fun tr(ja: String, en: String) = hud.language.tr(ja, en)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    p = Palette(this)
    build()
    // Registered before the first refresh, so every later Hud change rewrites the status texts.
    hud.addListener(listener)
    requestPermissions()
    // A saved pair of glasses is reconnected only in G2_DIRECT mode. Other modes leave the G2 link
    // alone.
    if (hud.options.outputMode == OutputMode.G2_DIRECT) hud.g2.reconnectSaved()
    // Help opens on every start until hud.settings.helpShown becomes true.
    if (!hud.settings.helpShown) startActivity(Intent(this, HelpActivity::class.java))
    // build() creates the labels empty, so they are filled here.
    refresh()
  }

  override fun onDestroy() {
    // Removed before super.onDestroy so no refresh touches a destroyed screen.
    hud.removeListener(listener)
    super.onDestroy()
  }

  /** 言語の変更を反映するため、設定から戻ったら作り直す。 */
  override fun onRestart() {
    super.onRestart()
    // build() replaces the content view with empty labels, so refresh() must follow it.
    build()
    refresh()
  }

  private fun build() {
    val content = vertical {
      setPadding(dp(16), 0, dp(16), dp(32))

      addView(sectionHeader("Garmin"))
      addView(card {
        setPadding(dp(16), dp(12), dp(16), dp(12))
        // Starts empty. refresh() writes the Garmin status into it.
        garminText = label("", 15f).also { addView(it, matchWidth()) }
        addView(button(tr("Garmin デバイスを選択", "Select Garmin Device")) { chooseWatch() }, matchWidth())
      }, matchWidth())

      addView(sectionHeader("G2"))
      addView(card {
        setPadding(dp(16), dp(12), dp(16), dp(12))
        g2Text = label("", 15f).also { addView(it, matchWidth()) }
        // An empty column that refresh() fills with one button per pair of glasses found.
        foundList = vertical {}.also { addView(it, matchWidth()) }
        addView(button(tr("G2 を検索して接続", "Find and Connect G2")) { hud.g2.startScan() }, matchWidth())
        addView(button(tr("保存した G2 を削除", "Forget Saved G2"), ButtonStyle.BORDERED) {
          hud.g2.forgetSaved()
          // Refreshes at once so the status text shows the change without waiting for a Hud
          // notification.
          refresh()
        }, matchWidth())
      }, matchWidth())

      addView(sectionHeader(tr("出力先・天気", "Output and Weather")))
      addView(card {
        setPadding(dp(16), dp(12), dp(16), dp(12))
        outputText = label("", 15f).also { addView(it, matchWidth()) }
        weatherText = label("", 15f, p.secondary).also { addView(it, matchWidth()) }
        // Tapping the weather line forces a new weather request.
        weatherText.setOnClickListener { hud.weather.requestAndUpdate(force = true) }
      }, matchWidth())

      addView(sectionHeader(tr("デモ", "Demo")))
      addView(button(tr("デモを開始", "Start Demo"), ButtonStyle.BORDERED) { hud.startDemo() }, matchWidth())
      addView(button(tr("ヘルプ", "Help"), ButtonStyle.BORDERED) {
        startActivity(Intent(this@MainActivity, HelpActivity::class.java))
      }, matchWidth())
    }

    val root = vertical {
      addView(topBar("G2 Run HUD", trailing = tr("設定", "Settings") to {
        startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
      }), matchWidth())
      // Height 0 with weight 1 makes the ScrollView take all the height left below the top bar.
      addView(ScrollView(context).apply { addView(content) },
          LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    // Sets the page background and pads the root by the system bar sizes, so the content stays
    // clear of the bars.
    applySystemBarInsets(root)
    setContentView(root)
  }

  private fun refresh() {
    val garmin = hud.garmin
    // listOfNotNull drops the lines for values that are absent. A null sdkError gives no SDK line,
    // and an empty lastRawMessage turns into null through takeIf, so it adds no line either.
    garminText.text = listOfNotNull(
        if (garmin.isConnected) tr("● 接続中", "● Connected") else tr("○ 未接続", "○ Not connected"),
        tr("ウォッチ: ", "Watch: ") + (garmin.selectedWatch?.name ?: tr("未選択", "None")),
        garmin.sdkError?.let { tr("SDK エラー: ", "SDK error: ") + it },
        garmin.appStatus?.let { tr("アプリ: ", "App: ") + it },
        garmin.deviceStatus?.let { tr("状態: ", "Status: ") + it },
        tr("登録: ", "Registered: ") + garmin.registeredApps.joinToString(),
        tr("受信数: ", "Messages: ") + garmin.messageCount,
        garmin.lastRawMessage.takeIf { it.isNotEmpty() }?.let { tr("最新: ", "Last: ") + it },
        garmin.receiveIssue?.let { tr("受信の問題", "Receive issue") + " (${garmin.receiveIssueCount}): $it" },
    ).joinToString("\n")
    garminText.setTextColor(if (garmin.isConnected) p.green else p.text)

    val g2 = hud.g2
    // The connected serial wins over the saved one. With neither, the SN line is left out.
    g2Text.text = listOfNotNull(
        "G2: ${g2.state.name}",
        (g2.connectedSerial ?: g2.savedSerial)?.let { "SN: $it" },
        hud.lastG2Log,
    ).joinToString("\n")
    g2Text.setTextColor(if (g2.state == G2Connection.State.READY) p.green else p.text)
    // All buttons are removed and added again on each refresh, so the list follows
    // hud.glassesFound without duplicates.
    foundList.removeAllViews()
    hud.glassesFound.forEach { glasses ->
      foundList.addView(button("${glasses.serialNumber}${if (glasses.complete) "" else " …"}", ButtonStyle.BORDERED) {
        // The serial is passed even for an entry marked with " …", meaning incomplete, so it is up
        // to connect() to reject it.
        hud.g2.connect(glasses.serialNumber)
      }, matchWidth())
    }

    // The mode label is localized through hud.language, and " (demo)" is appended while the demo
    // runs.
    outputText.text = tr("出力先: ", "Output: ") + hud.options.outputMode.label(hud.language) +
        if (hud.demo) tr("（デモ）", " (demo)") else ""
    // First line is the weather summary, second line is the status of the weather source.
    weatherText.text = "${hud.weatherLine()}\n${hud.weather.status}"
  }

  private fun chooseWatch() {
    val watches = hud.garmin.knownDevices()
    // With no known watches, a notice is shown instead of an empty picker.
    if (watches.isEmpty()) {
      AlertDialog.Builder(this)
          .setMessage(tr("Garmin Connect にウォッチがありません", "No watch in Garmin Connect"))
          .setPositiveButton("OK", null)
          .show()
      return
    }
    AlertDialog.Builder(this)
        .setTitle(tr("Garmin デバイスを選択", "Select Garmin Device"))
        .setItems(watches.map { it.name }.toTypedArray()) { _, i -> hud.garmin.select(watches[i]) }
        .show()
  }

  /** コードが確かめる実行時の権限をまとめて求める。 */
  private fun requestPermissions() {
    // Location is always asked for. Bluetooth scan and connect are added on API 31 and later, and
    // notifications on API 33 and later. Only the permissions not yet granted are requested, and
    // nothing is requested when all are granted.
    val wanted = mutableListOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    if (Build.VERSION.SDK_INT >= 31) {
      wanted += Manifest.permission.BLUETOOTH_SCAN
      wanted += Manifest.permission.BLUETOOTH_CONNECT
    }
    if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
    val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
  }
}
