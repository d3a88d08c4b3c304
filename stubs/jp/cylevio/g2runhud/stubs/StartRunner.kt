/*
 * 起動ランナー（テスト側の道具で、アプリには入らない）。
 * The start runner: under Robolectric it starts the App and MainActivity as a launcher would, with
 * the stand-ins in place and the permissions granted, then runs the steps of -Dsteps, e.g.
 *   mvn test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="click:Settings;back;wait:5"
 * Steps: click:<text>, back, wait:<s>, hold:<s>, glasses-off, battery:<n>, phone-battery:<n>[,charging],
 * watch:<key>=<value>,..., watch-off, watch-on, weather-fail:<openmeteo|metno|both|none>. As Android
 * does, a covered screen is paused and stopped, and the app's own services are created when started
 * and destroyed when stopped. After each step it prints the top screen's texts, the foreground
 * notification's text and what the glasses stand-in shows. Its name does not end in Test, so the
 * normal test run leaves it out.
 */
package jp.cylevio.g2runhud.stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import java.time.Duration
import jp.cylevio.g2runhud.App
import jp.cylevio.g2runhud.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartRunner {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val top get() = stack.last().get()
    /** 動いているアプリのサービス（クラス名 → controller）。 */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun run() {
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
        val glasses = G2GlassesStandIn(app).apply { advertise() }
        val gcm = GarminConnectStandIn(app).apply { install() }
        val weather = WeatherServerStandIn().apply { install(app) }
        // Garmin Connect Mobile は App の起動後に入ったので、SDK をもう一度初期化する。
        // その前の「Garmin Connect Mobile が要る」ダイアログの起動は、もう要らないので捨てる。
        App.hud.garmin.initialize()
        shadowOf(Looper.getMainLooper()).idle()
        while (shadowOf(app).nextStartedActivity != null) continue
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        stack += Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        settle()
        report("start", glasses)
        val watchId = { App.hud.garmin.selectedWatch?.id ?: gcm.watches.first().deviceIdentifier }
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val arg = step.substringAfter(':')
            when {
                step.startsWith("click:") -> click(arg)
                step == "back" -> top.onBackPressed()
                step.startsWith("wait:") -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((arg.toDouble() * 1000).toLong()))
                step.startsWith("hold:") -> {
                    val end = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()
                    while (System.currentTimeMillis() < end) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
                }
                step == "glasses-off" -> glasses.dropLinks()
                step.startsWith("battery:") -> glasses.setBattery(arg.toInt())
                step.startsWith("phone-battery:") -> phoneBattery(arg.substringBefore(',').toInt(), arg.endsWith(",charging"))
                step.startsWith("watch:") -> gcm.sendRun(watchId(), arg.split(',').associate { kv ->
                    val v = kv.substringAfter('=')
                    kv.substringBefore('=') to (v.toIntOrNull() ?: v.toDoubleOrNull() ?: v)
                })
                step == "watch-off" -> gcm.setStatus(watchId(), IQDeviceStatus.NOT_CONNECTED)
                step == "watch-on" -> gcm.setStatus(watchId(), IQDeviceStatus.CONNECTED)
                step.startsWith("weather-fail:") -> weather.failing = when (arg) {
                    "both" -> setOf("openmeteo", "metno"); "none" -> emptySet(); else -> setOf(arg)
                }
                else -> println("unknown step: $step")
            }
            settle()
            report(step, glasses)
        }
        weather.stop()
    }

    /** 開始・終了した画面を積み下ろしし、main looper を空にする。 */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runServices()) return@repeat
            val next = shadowOf(app).nextStartedActivity
            when {
                next != null -> {
                    // 覆われる画面は、Android と同じく一時停止・停止する。
                    stack.last().pause().stop()
                    stack += Robolectric.buildActivity(Class.forName(next.component!!.className)
                        .asSubclass(Activity::class.java), next).setup()
                }
                top.isFinishing && stack.size > 1 -> {
                    // The finishing screen is paused, stopped and destroyed before the one below
                    // is restarted and resumed; Android pauses the finishing screen, resumes the
                    // one below, and only then stops and destroys it.
                    stack.removeAt(stack.lastIndex).pause().stop().destroy()
                    stack.last().restart().resume()
                }
                else -> return
            }
        }
    }

    /** 開始・停止されたアプリのサービスを作成・破棄する（他のパッケージのものはスタンドインに任せる）。何かしたら true。 */
    private fun runServices(): Boolean {
        val started = shadowOf(app).nextStartedService
        val stopped = if (started == null) shadowOf(app).nextStoppedService else null
        val name = (started ?: stopped)?.component?.takeIf { it.packageName == app.packageName }?.className
            ?: return started != null || stopped != null
        if (started != null) {
            // Every start passes flags 0 and start ID 1, while Android gives each start of a
            // service a new, increasing start ID.
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), started).create()
            }.startCommand(0, 1)
        } else {
            // A stop destroys the service at once, even if a client is bound to it with
            // BIND_AUTO_CREATE; Android keeps such a service alive until that binding is removed.
            services.remove(name)?.destroy()
        }
        return true
    }

    /** Android と同じく、スマホの電池の状態を sticky broadcast で送る。 */
    private fun phoneBattery(level: Int, charging: Boolean) {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, if (charging) BatteryManager.BATTERY_STATUS_CHARGING
                else BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_USB else 0))
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun click(text: String) {
        val d = dialog()
        if (d is AlertDialog) {
            val items = items(d)
            val index = items.indexOfFirst { it.toString().contains(text) }
            if (index >= 0) { shadowOf(d).clickOnItem(index); return }
        }
        val root = d?.window?.decorView ?: top.window.decorView
        // 押せるもの（それ自体か、押せる行の中）を先に、その中では文字全体が一致するものを先に選ぶ。
        val view = texts(root).filter { it.text.contains(text) }
            .sortedWith(compareBy({ pressable(it) == null }, { it.text.toString() != text })).firstOrNull()
            ?: return println("no view shows \"$text\"")
        (pressable(view) ?: view).performClick()
    }

    /** そのビューか、それを含む押せる親（行）。 */
    private fun pressable(view: View): View? {
        var v: View = view
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v.takeIf { it.isClickable }
    }

    private fun items(d: AlertDialog): List<Any?> =
        d.listView?.adapter?.let { a -> (0 until a.count).map { a.getItem(it) } }.orEmpty()

    private fun texts(v: View): List<TextView> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v)
        else -> emptyList()
    }

    private fun report(step: String, glasses: G2GlassesStandIn) {
        val d = dialog()
        val screen = if (d is AlertDialog) items(d).joinToString("\n") { "  • $it" }.ifEmpty { null } else null
        println("=== $step — ${top.javaClass.simpleName}${if (d != null) " + dialog" else ""}")
        println(screen ?: texts(d?.window?.decorView ?: top.window.decorView).joinToString("\n") { "  " + it.text })
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(nm).allNotifications.lastOrNull()?.let { println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        println(glasses.shown())
    }
}
