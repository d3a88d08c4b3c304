/*
 * Builds the settings screen entirely in code: a top bar above a scrolling column of section
 * headers, cards and footers. Each radio button, switch or stepper writes its change straight to
 * hud.settings through update with a modified copy of the options. Initial states come from one
 * snapshot of hud.options read when the screen is built. A language change recreates the activity
 * so every string is rebuilt, while the output footer and spacing label are rewritten in place.
 */
package jp.cylevio.g2runhud.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import jp.cylevio.g2runhud.App
import jp.cylevio.g2runhud.BuildConfig
import jp.cylevio.g2runhud.core.AppLanguage
import jp.cylevio.g2runhud.core.HudOptions
import jp.cylevio.g2runhud.core.OutputMode

/**
 * Settings: language, output, the glanceable items, the running-dynamics
 * metrics and the display settings.
 */
class SettingsActivity : Activity() {

    /**
     * A getter rather than a stored field, so each use reads App.hud at that moment instead of
     * holding a reference taken at construction.
     */
    private val hud get() = App.hud

    private lateinit var p: Palette

    /**
     * The language is read at each call, but the returned text is fixed into a view once built,
     * which is why a language change needs recreate.
     */
    private fun tr(ja: String, en: String) = hud.language.tr(ja, en)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p = Palette(this)
        build()
    }

    private fun build() {
        // This snapshot only seeds the initial checked states; the stepper reads hud.options again
        // after each change instead of this copy.
        val options = hud.options

        val content = vertical {
            setPadding(dp(16), 0, dp(16), dp(32))

            addView(sectionHeader(tr("言語", "Language")))
            val languageCard = card {
                setPadding(dp(12), dp(8), dp(12), dp(8))
                val group = RadioGroup(context).apply {
                    orientation = RadioGroup.HORIZONTAL
                    // Each language gets zero width and weight 1, so the buttons split the row
                    // evenly whatever their label lengths.
                    AppLanguage.entries.forEach { language ->
                        addView(
                            radio(language.label, language == options.language) {
                                // The new language is stored before recreate, so the rebuilt
                                // activity's build and tr see it and every label comes back in
                                // that language.
                                hud.settings.update { it.copy(language = language) }
                                recreate()
                            },
                            RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f),
                        )
                    }
                }
                addView(group)
            }
            addView(languageCard, matchWidth())
            addView(sectionFooter(tr("画面とグラスの表示の言語です。", "Language for this app and the glasses display.")))

            addView(sectionHeader(tr("出力先", "Output")))
            // Created before the card so the radio listeners can capture it and replace its text
            // when the mode changes.
            val outputFooterView = sectionFooter(outputFooter(options.outputMode))
            val outputCard = card {
                setPadding(dp(12), dp(8), dp(12), dp(8))
                val group = RadioGroup(context)
                OutputMode.entries.forEach { mode ->
                    group.addView(radio(mode.label(options.language), mode == options.outputMode) {
                        hud.settings.update { it.copy(outputMode = mode) }
                        // Only this footer is refreshed here; the radio labels stay in the
                        // language they were built with, which is unchanged by this choice.
                        outputFooterView.text = outputFooter(mode)
                    }, matchWidth())
                }
                addView(group)
            }
            addView(outputCard, matchWidth())
            addView(outputFooterView)

            // Each toggle's lambda edits one flag on the stored options, so switching one item
            // leaves the others as stored.
            row(tr("基本", "Basics"), listOf(
                toggle(tr("ペース", "Pace"), options.showPace)
                    { copy(showPace = it) },
                toggle(tr("スピード", "Speed"), options.showSpeed)
                    { copy(showSpeed = it) },
                toggle(tr("心拍数", "Heart Rate"), options.showHeartRate)
                    { copy(showHeartRate = it) },
                toggle(tr("距離", "Distance"), options.showDistance)
                    { copy(showDistance = it) },
                toggle(tr("経過時間", "Elapsed Time"), options.showElapsed)
                    { copy(showElapsed = it) },
                toggle(tr("計測タイム", "Timer Time"), options.showTimerTime)
                    { copy(showTimerTime = it) },
                toggle(tr("総上昇量", "Total Ascent"), options.showTotalAscent)
                    { copy(showTotalAscent = it) },
                toggle(tr("高度 (m)", "Altitude (m)"), options.showAltitude)
                    { copy(showAltitude = it) },
                toggle(tr("カロリー", "Calories"), options.showCalories)
                    { copy(showCalories = it) },
                toggle(tr("パワー (W)", "Power (W)"), options.showPower)
                    { copy(showPower = it) },
            ))

            // The footer is passed by name because it follows the list; rows without it show no
            // footer.
            row(
                tr("ラップ", "Lap"),
                listOf(
                    toggle(tr("ラップタイム", "Lap Time"), options.showLapTime)
                        { copy(showLapTime = it) },
                    toggle(tr("ラップ距離", "Lap Distance"), options.showLapDistance)
                        { copy(showLapDistance = it) },
                    toggle(tr("ラップ平均ペース", "Lap Average Pace"), options.showLapAverage)
                        { copy(showLapAverage = it) },
                ),
                footer = tr(
                    "平均はペース・スピードの設定に合わせて表示します。",
                    "The average follows the Pace / Speed settings.",
                ),
            )

            row(tr("ランニングダイナミクス（時計内蔵センサー）", "Running Dynamics (watch sensors)"), listOf(
                toggle(tr("ケイデンス", "Cadence"), options.showCadence)
                    { copy(showCadence = it) },
                toggle(tr("歩幅", "Stride Length"), options.showStride)
                    { copy(showStride = it) },
            ))

            row(
                tr("ランニングダイナミクス（外部センサー必須）", "Running Dynamics (external sensor)"),
                listOf(
                    toggle(tr("上下動比", "Vertical Ratio"), options.showVerticalRatio)
                        { copy(showVerticalRatio = it) },
                    toggle(tr("上下動 (mm)", "Vertical Oscillation (mm)"), options.showVerticalOsc)
                        { copy(showVerticalOsc = it) },
                ),
                footer = tr(
                    "HRM-Pro Plus または Running Dynamics Pod が必要です。HRM 600 はこれらの値を他のアプリに渡さないため表示できません（Garmin 側の制限）。",
                    "Requires an HRM-Pro Plus or a Running Dynamics Pod. The HRM 600 does not share these values with other apps, so they cannot be shown (a Garmin limitation).",
                ),
            )

            row(
                tr("表示設定", "Display"),
                listOf(
                    toggle(tr("ペース・速度を大きく表示", "Show pace/speed in large digits"), options.showLargePace)
                        { copy(showLargePace = it) },
                    spacingStepper(options.itemSpacing),
                ),
                footer = tr(
                    "大きく表示するのは1項目のみです（ペース優先）。LED 風のドット数字で描画します。",
                    "Only one value is shown large (pace first), drawn in LED-style dot digits.",
                ),
            )

            addView(
                label("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", 12f, p.secondary).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(24), 0, 0)
                },
                matchWidth(),
            )
        }

        val root = vertical {
            addView(topBar(
                tr("設定", "Settings"),
                trailing = tr("完了", "Done") to { finish() },
            ), matchWidth())

            // Zero height with weight 1 lets the scroll area take exactly the space left under the
            // top bar.
            addView(
                ScrollView(context).apply { addView(content) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
            )
        }
        // Insets are applied to the root before it becomes the content view.
        applySystemBarInsets(root)
        setContentView(root)
    }

    /**
     * Used as an expression over the enum, so the when must cover every OutputMode; a new mode
     * will not compile until it gets a branch here.
     */
    private fun outputFooter(mode: OutputMode) = when (mode) {
        OutputMode.G2_DIRECT -> tr(
            "このアプリが G2 に直接 Bluetooth 接続して表示します。Even App は閉じてください（G2 との接続を取り合うため）。",
            "This app connects to the G2 over Bluetooth and draws the display. Close the Even app (it competes for the G2 connection).",
        )
        OutputMode.EVEN_HUB -> tr(
            "Even App が G2 に接続したまま、Even Hub アプリ「G2 Run HUD」がこのスマホからデータを受け取って表示します。画面を消しても中継を続けるため、通知に常駐表示が出ます。",
            "The Even app stays connected to the G2, and the \"G2 Run HUD\" Even Hub app reads the data from this phone. A notification stays shown so relaying continues with the screen off.",
        )
    }

    /**
     * Puts a divider between neighbouring items but not before the first, so three toggles get two
     * dividers; the footer is added only when it is non-null.
     */
    private fun LinearLayout.row(
        header: String,
        toggles: List<View>,
        footer: String? = null,
    ) {
        addView(sectionHeader(header))
        addView(card {
            toggles.forEachIndexed { index, view ->
                if (index > 0) addView(dividerLine())
                addView(view, matchWidth())
            }
        }, matchWidth())
        footer?.let { addView(sectionFooter(it)) }
    }

    private fun radio(
        text: String,
        checked: Boolean,
        onSelected: () -> Unit,
    ) = RadioButton(this).apply {
        this.text = text
        textSize = 15f
        setTextColor(p.text)
        // RadioGroup tracks and clears its checked button by view id, so each button needs its own
        // id for selection to switch between them.
        id = View.generateViewId()
        // The checked state is set before the listener is attached, so seeding it does not write
        // to the settings.
        isChecked = checked
        // Selecting one button also unchecks the previous one, which fires that button's listener
        // with false; filtering on true means only the newly selected button writes.
        setOnCheckedChangeListener { _, on -> if (on) onSelected() }
    }

    /**
     * change is an extension on HudOptions, so it runs against the options stored at update time,
     * not the build-time snapshot.
     */
    private fun toggle(text: String, checked: Boolean, change: HudOptions.(Boolean) -> HudOptions): View =
        Switch(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(p.text)
            // As with the radios, this runs before the listener exists and so causes no write.
            isChecked = checked
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnCheckedChangeListener { _, on ->
                hud.settings.update { it.change(on) }
            }
        }

    private fun spacingStepper(initial: Int): View = horizontal {
        setPadding(dp(16), dp(6), dp(8), dp(6))

        val valueLabel = label(spacingText(initial), 16f)
        addView(valueLabel, weighted())

        // Adjusts the spacing by delta and shows the stored value
        fun step(delta: Int) {
            hud.settings.update { it.copy(itemSpacing = it.itemSpacing + delta) }
            valueLabel.text = spacingText(hud.options.itemSpacing)
        }
        addView(
            button("−", ButtonStyle.BORDERED) { step(-1) }.apply {
                contentDescription = tr("減らす", "Decrease")
                setPadding(0, 0, 0, 0)
            },
            LinearLayout.LayoutParams(dp(48), dp(40)),
        )
        // An 8dp-wide blank view serves only as a gap between the two buttons.
        addView(View(context), LinearLayout.LayoutParams(dp(8), 1))
        addView(
            button("+", ButtonStyle.BORDERED) { step(1) }.apply {
                contentDescription = tr("増やす", "Increase")
                setPadding(0, 0, 0, 0)
            },
            LinearLayout.LayoutParams(dp(48), dp(40)),
        )
    }

    /**
     * Builds the stepper text in the current language, for example "Spacing between items: 2".
     */
    private fun spacingText(value: Int) =
        "${tr("項目間スペース", "Spacing between items")}: $value"
}
