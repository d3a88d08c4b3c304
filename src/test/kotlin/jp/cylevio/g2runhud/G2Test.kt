/*
 * Robolectric tests that drive hud.g2 against G2GlassesStandIn. idle() advances the main looper so
 * posted callbacks and delayed tasks run. The tests cover scan and connect reaching READY with the
 * serial saved and HUD text reaching the glasses, refusal of a pair where only one side
 * advertises, recovery through RECONNECTING after the links drop, and battery notifications.
 */
package jp.cylevio.g2runhud

import android.os.Looper
import java.time.Duration
import jp.cylevio.g2runhud.ble.G2Connection.State
import jp.cylevio.g2runhud.core.HudText
import jp.cylevio.g2runhud.protocol.G2Advertisement.Side
import jp.cylevio.g2runhud.stubs.G2GlassesStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class G2Test {
  private val hud get() = App.hud

  /**
   * Advances the main looper clock by the given seconds, 2 by default, running every task that
   * falls due.
   */
  private fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  /**
   * The glasses advertise before the scan, and idle() lets the scan see them before connect is
   * called with their serial.
   */
  private fun connectedGlasses(): G2GlassesStandIn {
    val glasses = G2GlassesStandIn(RuntimeEnvironment.getApplication()).apply { advertise() }
    hud.g2.startScan()
    idle()
    hud.g2.connect(glasses.serial)
    idle()
    return glasses
  }

  @Test
  fun scanConnectReachesReadyAndHudTextReachesGlasses() {
    val glasses = connectedGlasses()
    assertEquals(State.READY, hud.g2.state)
    assertEquals(glasses.serial, hud.g2.savedSerial)
    hud.redraw()
    idle()
    // The expected text is built with the same functions the HUD uses, so the test checks delivery
    // rather than formatting.
    val fullText = HudText.bottomAligned(hud.garmin.runData.g2DisplayText(hud.options, hud.options.useLarge))
    assertTrue(glasses.shown(), glasses.texts.containsValue(fullText))
    assertEquals(80, hud.display.glassesBatteryLevel)
  }

  @Test
  fun connectRefusesAnIncompletePair() {
    val glasses = G2GlassesStandIn(RuntimeEnvironment.getApplication()).apply { advertise(Side.LEFT) }
    hud.g2.startScan()
    idle()
    hud.g2.connect(glasses.serial)
    idle()
    assertEquals(State.SCANNING, hud.g2.state)
    assertNull(hud.g2.savedSerial)
  }

  @Test
  fun droppedSideMovesToReconnectingAndReconnects() {
    val glasses = connectedGlasses()
    glasses.dropLinks()
    // idle() without a duration runs only tasks that are already due, so the state is read before
    // any delayed reconnect. idle(5) then lets the reconnect finish.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(State.RECONNECTING, hud.g2.state)
    idle(5)
    assertEquals(State.READY, hud.g2.state)
  }

  @Test
  fun batteryNotificationReachesDisplay() {
    val glasses = connectedGlasses()
    glasses.setBattery(42, isCharging = true)
    idle()
    assertEquals(42, hud.display.glassesBatteryLevel)
    assertEquals(true, hud.display.glassesCharging)
  }
}
