/*
 * Foreground service whose ongoing notification shows Hud.getServiceText(). It is started and
 * stopped through the companion helpers. onCreate creates the channel, enters the foreground as a
 * connected-device service and subscribes to Hud changes. On each change, the notification is
 * rebuilt only when the text differs from shownText, which build() records.
 */
package jp.cylevio.g2runhud.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import jp.cylevio.g2runhud.App
import jp.cylevio.g2runhud.MainActivity
import jp.cylevio.g2runhud.R

/**
 * 出力中（G2 表示・Even Hub 中継）にアプリを生かしておくフォアグラウンドサービス。
 * 通知文は Hud.getServiceText() で、Hud の変化ごとに更新する。
 */
class HudService : Service() {
  /** 直近に出した通知文。Hud の変化は実行データの受信ごとに来るので、文が同じなら出し直さない。 */
  private var shownText: String? = null
  /**
   * The text is compared before building, so a change that leaves the text the same posts nothing.
   */
  private val refresh: () -> Unit = {
    if (App.hud.getServiceText() != shownText) notificationManager().notify(NOTIFICATION_ID, build())
  }

  override fun onCreate() {
    super.onCreate()
    val channel =
        NotificationChannel(
            CHANNEL_ID,
            App.hud.language.tr("HUD 出力", "HUD output"),
            NotificationManager.IMPORTANCE_LOW,
        )
    notificationManager().createNotificationChannel(channel)
    // Called from onCreate, so a start through startForegroundService is promoted to the
    // foreground right away.
    startForeground(NOTIFICATION_ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    App.hud.addListener(refresh)
  }

  /**
   * START_STICKY asks the system to recreate the service after it is killed, with a null intent.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

  override fun onDestroy() {
    App.hud.removeListener(refresh)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun notificationManager() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

  private fun build(): Notification {
    // A tap on the notification opens MainActivity. FLAG_IMMUTABLE is required for PendingIntents
    // on API 31 and later.
    val open =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
    return Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_hud)
        .setContentTitle("G2 Run HUD")
        .setContentText(App.hud.getServiceText().also { shownText = it })
        .setContentIntent(open)
        .setOngoing(true)
        .build()
  }

  companion object {
    private const val CHANNEL_ID = "hud"
    private const val NOTIFICATION_ID = 1

    fun start(context: Context) {
      context.startForegroundService(Intent(context, HudService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, HudService::class.java))
    }
  }
}
