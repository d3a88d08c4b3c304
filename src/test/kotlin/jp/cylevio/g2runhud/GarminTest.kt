/*
 * Robolectric tests for GarminManager, fed through GarminConnectStandIn. They check three things.
 * A message from the selected watch must merge into runData, count, record its raw text and redraw
 * the connected glasses. Malformed payloads must count as receive issues without changing run
 * data. A new GarminManager must restore the saved watch on initialize.
 */
package jp.cylevio.g2runhud

import android.os.Looper
import com.garmin.monkeybrains.serialization.Serializer
import java.time.Duration
import jp.cylevio.g2runhud.garmin.GarminManager
import jp.cylevio.g2runhud.stubs.G2GlassesStandIn
import jp.cylevio.g2runhud.stubs.GarminConnectStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarminTest {
  private val hud get() = App.hud
  private val gcm = GarminConnectStandIn(RuntimeEnvironment.getApplication()).apply { install() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

  /** Garmin Connect Mobile が入った後に SDK を初期化し、最初のウォッチを選ぶ。 */
  private fun selectFirstWatch(): GarminManager.Watch {
    hud.garmin.initialize()
    idle()
    val watch = hud.garmin.knownDevices().first()
    hud.garmin.select(watch)
    idle()
    return watch
  }

  @Test
  fun selectedWatchMessageMergesRunDataAndRedrawsTheGlasses() {
    val glasses = G2GlassesStandIn(RuntimeEnvironment.getApplication()).apply { advertise() }
    hud.g2.startScan(); idle()
    hud.g2.connect(glasses.serial); idle()
    val watch = selectFirstWatch()
    assertEquals(listOf("store", "beta"), hud.garmin.registeredApps)
    assertTrue(gcm.sendRun(watch.id, mapOf("h" to 153, "d" to 4.25)))
    idle()
    assertEquals(153, hud.garmin.runData.heartRate)
    assertEquals(4.25, hud.garmin.runData.distanceKm, 0.001)
    assertEquals(1, hud.garmin.messageCount)
    assertEquals("[store]  d=4.25  h=153", hud.garmin.lastRawMessage)
    assertTrue(glasses.shown(), glasses.texts.values.any { "153" in it })
  }

  @Test
  fun failedStatusAndPayloadWithoutMapGiveReceiveIssue() {
    val watch = selectFirstWatch()
    val before = hud.garmin.runData
    // Cutting the serialized map to its first 6 bytes gives an undecodable payload, which is
    // reported as FAILURE_INVALID_FORMAT.
    gcm.sendPayload(watch.id, Serializer.serialize(hashMapOf("h" to 150)).copyOf(6))
    idle()
    assertEquals("[store] FAILURE_INVALID_FORMAT", hud.garmin.receiveIssue)
    // A string decodes fine but is not a map, so it is reported as unexpected with its type name.
    gcm.sendPayload(watch.id, Serializer.serialize("hello"))
    idle()
    assertEquals("[store] unexpected: String", hud.garmin.receiveIssue)
    assertEquals(2, hud.garmin.receiveIssueCount)
    assertEquals(0, hud.garmin.messageCount)
    // Neither bad payload may count as a message or change runData.
    assertEquals(before, hud.garmin.runData)
  }

  @Test
  fun savedWatchIsRestoredByInitialize() {
    val watch = selectFirstWatch()
    // A fresh manager with an empty change callback shows that the selection persists outside the
    // first instance.
    val restarted = GarminManager(RuntimeEnvironment.getApplication()) {}
    restarted.initialize()
    idle()
    assertEquals(watch, restarted.selectedWatch)
    assertEquals("CONNECTED", restarted.deviceStatus)
    assertEquals("store: installed (v12)", restarted.appStatus)
  }
}
