/*
 * Creates one Hud when the process starts and shares it app-wide.
 */
package jp.cylevio.g2runhud

import android.app.Application

class App : Application() {
  override fun onCreate() {
    super.onCreate()
    hud = Hud(this)
  }

  companion object {
    lateinit var hud: Hud
      private set
  }
}
