/*
 * Builds a scrollable help screen in code and records that the help has been seen when the screen
 * closes. onCreate creates the palette and then calls build. build puts one content column inside
 * a ScrollView and places it under a top bar whose Close action calls finish. The content is
 * assembled from small view factories (section, para, bullet, step and qa), which take their
 * colours from the palette. Each visible string passes through tr when the views are built. The
 * overridden finish sets the helpShown setting before the activity closes.
 */
package jp.cylevio.g2runhud.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import jp.cylevio.g2runhud.App
import jp.cylevio.g2runhud.BuildConfig
import jp.cylevio.g2runhud.Hud

// Help / how-to-use screen.

class HelpActivity : Activity() {

    /**
     * This getter reads App.hud on every access rather than caching it, so language and settings
     * always come from the shared instance.
     */
    private val hud: Hud get() = App.hud
    /**
     * The palette is assigned in onCreate before build runs, and every factory below reads it.
     * Calling a factory earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var p: Palette

    /**
     * Both texts are passed, and hud.language picks the one to show. Strings are resolved once,
     * when build runs, and nothing in this class rebuilds the views afterwards.
     */
    private fun tr(ja: String, en: String) = hud.language.tr(ja, en)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The palette has to exist before build, because build and its helpers read its colours.
        p = Palette(this)
        build()
    }

    // Flag the help as seen whenever this screen closes.
    override fun finish() {
        // The flag is written on every finish, including the top bar's Close button. If the
        // activity is destroyed without finish being called, the flag is not set.
        hud.settings.helpShown = true
        super.finish()
    }

    /**
     * The content is built before the root layout. The finished ScrollView is then inserted under
     * the top bar.
     */
    private fun build() {
        // A ScrollView accepts only one direct child, so every section goes into the single
        // vertical column added here.
        val scroll = ScrollView(this).apply {
            addView(vertical {
                // There is no top padding, so the intro card sits directly under the top bar. The
                // 32dp bottom padding leaves room after the last label when scrolled to the end.
                setPadding(dp(16), 0, dp(16), dp(32))

                // Intro
                addView(card {
                    // The intro card is added directly, without a section header, unlike the
                    // blocks that follow.
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                    addView(label(tr(
                        "G2 Run HUD は、Garmin ウォッチのランニングデータを Even Realities G2 に表示します。"
                            + "このアプリのほかに、ウォッチとグラスにもそれぞれアプリのインストールが必要です。",
                        "G2 Run HUD shows running data from your Garmin watch on Even Realities G2. "
                            + "Besides this app, you need to install an app on the watch and, for relay mode, on the glasses side."
                    ), 15f))
                }, matchWidth())

                // What you need
                section(tr("必要なもの", "What you need"), listOf(
                    bullet(tr("Connect IQ 対応の Garmin ウォッチ", "A Connect IQ–compatible Garmin watch")),
                    bullet(tr("Garmin Connect アプリ（ウォッチとペアリング済み）",
                              "The Garmin Connect app, paired with the watch")),
                    bullet(tr("Even Realities G2 と Even App", "Even Realities G2 and the Even app")),
                ))

                // Setup steps
                section(tr("セットアップ", "Setup"), listOf(
                    step("1", tr("Connect IQ ストアで「G2 Run HUD」データフィールドをインストール",
                                  "Install the \"G2 Run HUD\" data field from the Connect IQ Store"),
                         tr("Connect IQ ストアアプリで「G2 Run HUD」を検索し、お使いのウォッチにインストールします。"
                                + "次にウォッチで、ランニングのアクティビティのデータ画面にデータフィールド「G2 Run HUD」を追加します。"
                                + "このデータフィールドがウォッチからこのアプリへ数値を送ります。入っていないと何も表示されません。",
                            "In the Connect IQ Store app, search for \"G2 Run HUD\" and install it on your watch. "
                                + "Then, on the watch, add the \"G2 Run HUD\" data field to a data screen of your running activity. "
                                + "This data field is what sends the numbers to this app — without it nothing is shown.")),
                    step("2", tr("このアプリにウォッチを登録", "Register the watch in this app"),
                         tr("メイン画面の「Garmin デバイスを選択」を押し、一覧からウォッチを選びます。一覧には Garmin Connect アプリとペアリング済みのウォッチが出ます。",
                            "Tap \"Select Garmin Device\" on the main screen and pick your watch. The list shows watches paired with the Garmin Connect app.")),
                    step("3", tr("出力先を選ぶ（⚙ 設定）", "Choose the output (⚙ Settings)"),
                         tr("グラスへの表示方法を次の A か B から選びます。", "Pick how the glasses get the display: A or B below.")),
                    step("4", tr("ウォッチでアクティビティを開始", "Start the activity on the watch"),
                         tr("計測が始まると、数値がグラスに表示されます。表示する項目は ⚙ 設定で選べます。",
                            "Once the activity is running, the numbers appear on the glasses. Choose what to show in ⚙ Settings.")),
                ))

                // Mode A
                section(tr("A. Even G2 に直接接続", "A. Connect directly to Even G2"), listOf(
                    para(tr("このアプリが G2 に直接つながって表示します。遅れがもっとも少ない方法です。",
                            "This app connects to the G2 itself. This has the lowest latency.")),
                    bullet(tr("Even App が G2 とつながっていると接続できません。Even App を終了してから接続します（設定 > アプリ > Even > 強制停止）。",
                              "It can't connect while the Even app holds the glasses. Quit the Even app first (Settings > Apps > Even > Force stop).")),
                    bullet(tr("メイン画面の「G2 を検索して接続」でグラスを選びます。次からはアプリを開くと自動でつながります。",
                              "Tap \"Find and Connect G2\" on the main screen and pick your glasses. Next time it reconnects when you open the app.")),
                    bullet(tr("接続中は通知が出ます。画面を消してもグラスへの表示は続きます。",
                              "A notification is shown while connected. The glasses keep updating with the screen off.")),
                ))

                // Mode B
                section(tr("B. Even Hub アプリへ中継", "B. Relay to the Even Hub app"), listOf(
                    para(tr("Even App と G2 をつないだまま使えます。", "The glasses stay connected to the Even app.")),
                    step("↓", tr("Even Hub で「G2 Run HUD」をインストール", "Install \"G2 Run HUD\" from Even Hub"),
                         tr("Even App を開き、Even Hub で「G2 Run HUD」を検索してインストールします。"
                                + "グラスに表示するのはこの Even Hub アプリで、このアプリはデータを渡す役です。",
                            "Open the Even app, search Even Hub for \"G2 Run HUD\" and install it. "
                                + "That Even Hub app draws the glasses display; this app passes it the data.")),
                    bullet(tr("⚙ 設定で出力先を「Even Hub アプリへ中継」にします。", "In ⚙ Settings, set the output to \"Relay to the Even Hub app\".")),
                    bullet(tr("中継中は通知が出ます。画面を消しても中継は続きます。",
                              "A notification is shown while relaying. Relaying continues with the screen off.")),
                    bullet(tr("Even App からグラスで「G2 Run HUD」を開きます。グラスのタップで再描画、ダブルタップで終了です。",
                              "Open \"G2 Run HUD\" on the glasses from the Even app. Tap the glasses to redraw, double-tap to exit.")),
                ))

                // Troubleshooting
                section(tr("困ったとき", "Troubleshooting"), listOf(
                    qa(tr("Garmin が緑にならない", "Garmin never turns green"),
                       tr("Garmin Connect アプリでウォッチが接続されているか確認し、「Garmin デバイスを選択」でもう一度選んでください。",
                          "Check that the watch is connected in the Garmin Connect app, then choose it again with \"Select Garmin Device\".")),
                    qa(tr("数値が 0 のまま", "Numbers stay at 0"),
                       tr("Connect IQ ストアのデータフィールド「G2 Run HUD」がウォッチに入っていて、アクティビティのデータ画面に追加されているか確認してください。数値はアクティビティを開始してから届きます。",
                          "Make sure the \"G2 Run HUD\" data field from the Connect IQ Store is installed and added to a data screen of the activity. Numbers arrive once the activity has started.")),
                    qa(tr("グラスに「G2 Run HUD に接続できません」", "Glasses say \"Can't connect to G2 Run HUD\""),
                       tr("このアプリが起動していること、出力先が「Even Hub アプリへ中継」になっていることを確認してください。",
                          "Make sure this app is running and the output is \"Relay to the Even Hub app\".")),
                    qa(tr("しばらくすると止まる", "It stops after a while"),
                       tr("機種によっては省電力機能がアプリを止めます。設定 > アプリ > G2 Run HUD > バッテリー で「制限なし」にしてください。",
                          "Some phones stop apps to save power. Set Settings > Apps > G2 Run HUD > Battery to \"Unrestricted\".")),
                    qa(tr("G2 に直接接続できない", "Can't connect directly to G2"),
                       tr("Even App を終了してから、もう一度「G2 を検索して接続」を試してください。",
                          "Quit the Even app, then try \"Find and Connect G2\" again.")),
                ))

                // This small secondary-coloured line closes the column. It is centred and has a
                // 24dp gap above it.
                addView(label("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", 12f, color = p.secondary).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(24), 0, 0)
                }, matchWidth())
            })
        }

        setContentView(vertical {
            // The right action pairs the label with a lambda that calls finish, so tapping Close
            // runs the override above and sets helpShown.
            addView(topBar(tr("ヘルプ", "Help"), trailing = tr("閉じる", "Close") to { finish() }), matchWidth())
            // MATCH_PARENT width, zero height and weight 1 together make the scroll area fill
            // whatever height the top bar leaves.
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }.also { applySystemBarInsets(it) })
    }

    // ----- building blocks -----

    private fun LinearLayout.section(header: String, rows: List<View>) {
        // The header is added to the outer column, outside the card, so it stays visually separate
        // from the card's rows.
        addView(sectionHeader(header))
        addView(card {
            setPadding(dp(16), dp(6), dp(16), dp(6))
            // Rows are added in list order, and each one is stretched to the card's full width.
            rows.forEach { addView(it, matchWidth()) }
        }, matchWidth())
    }

    /**
     * This is a plain paragraph. The 6dp vertical padding matches the bullet rows so that mixed
     * rows in one card stay evenly spaced.
     */
    private fun para(text: String) = label(text, 15f).apply {
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun bullet(text: String) = horizontal {
        // TOP gravity keeps the dot level with the first line when the text wraps onto several
        // lines.
        gravity = Gravity.TOP
        setPadding(0, dp(6), 0, dp(6))
        // The dot has 8dp right padding to separate it from the text. The text is added with
        // weighted(), so it takes the rest of the row.
        addView(label("•", 15f, p.secondary).apply {
            setPadding(0, 0, dp(8), 0)
        })
        addView(label(text, 15f), weighted())
    }

    /**
     * number is a String, so non-digit markers such as "↓" also render inside the circle.
     */
    private fun step(number: String, title: String, body: String) = horizontal {
        gravity = Gravity.TOP
        setPadding(0, dp(8), 0, dp(8))
        // The label is fixed at 26dp by 26dp and centred, so one or two characters sit in the
        // middle of the accent-filled oval.
        addView(label(number, 14f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(p.accent) }
        }, LinearLayout.LayoutParams(dp(26), dp(26)))
        addView(vertical {
            setPadding(dp(12), 0, 0, 0)
            addView(horizontal {
                gravity = Gravity.TOP
                // The title is weighted so that it wraps before reaching the badge, which keeps
                // its natural width at the right.
                addView(label(title, 15f, bold = true), weighted())
                // "Required" badge next to the step title
                addView(label(tr("必須", "Required"), 11f, p.orange, bold = true).apply {
                    setPadding(dp(6), dp(2), dp(6), dp(2))
                    // Alpha 51 out of 255 is about 20% opacity. This gives a faint orange fill
                    // behind the orange text, with corners rounded by 4dp.
                    background = rounded(Color.argb(51, 255, 149, 0), dp(4))
                })
            })
            // The body is smaller and uses the secondary colour, with a 4dp gap under the title.
            addView(label(body, 14f, color = p.secondary).apply {
                setPadding(0, dp(4), 0, 0)
            })
        }, weighted())
    }

    /**
     * The question and answer are stacked vertically. The question is in bold 15f text, and the
     * answer follows the same smaller, secondary style as a step body.
     */
    private fun qa(q: String, a: String) = vertical {
        setPadding(0, dp(8), 0, dp(8))
        addView(label(q, 15f, bold = true))
        addView(label(a, 14f, color = p.secondary).apply {
            setPadding(0, dp(4), 0, 0)
        })
    }
}
