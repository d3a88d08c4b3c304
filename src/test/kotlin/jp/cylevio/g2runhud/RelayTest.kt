/*
 * Robolectric tests of what the output mode switches on and off. EVEN_HUB must open the relay port
 * with its routes and start HudService. Switching back, or starting the demo, must stop them. Each
 * test restores G2_DIRECT in finally so the state of App.hud does not carry into other tests.
 */
package jp.cylevio.g2runhud

import jp.cylevio.g2runhud.core.AppLanguage
import jp.cylevio.g2runhud.core.OutputMode
import jp.cylevio.g2runhud.service.HudService
import jp.cylevio.g2runhud.core.RelayHttp
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayTest {
  /**
   * Sends a bare request line with a minimal Host header and reads until the server closes the
   * connection, which happens after one response.
   */
  private fun request(line: String): String =
      Socket("127.0.0.1", RelayHttp.PORT).use {
        it.getOutputStream().write("$line HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        it.getInputStream().readBytes().toString(Charsets.UTF_8)
      }

  @Test
  fun evenHubModeServesSnapshotAndSwitchingBackFreesThePort() {
    val hud = App.hud
    hud.settings.update { it.copy(outputMode = OutputMode.EVEN_HUB) }
    try {
      val run = request("GET /run")
      assertTrue(run.startsWith("HTTP/1.1 200 OK"))
      // The body starts after the first blank line, CRLF CRLF.
      assertEquals("evenHub", JSONObject(run.substringAfter("\r\n\r\n")).getString("outputMode"))
      assertTrue(request("GET /health").endsWith("{\"ok\":true}"))
      assertTrue(request("OPTIONS /run").startsWith("HTTP/1.1 204"))
      assertTrue(request("GET /other").startsWith("HTTP/1.1 404"))
    } finally {
      hud.settings.update { it.copy(outputMode = OutputMode.G2_DIRECT) }
    }
    Thread.sleep(500) // close() of a listening socket completes once the accept thread wakes
    // Once the port is freed, the connection is refused and runCatching holds the failure.
    val after = runCatching { request("GET /health") }
    assertTrue(after.toString(), after.isFailure)
  }
}

@RunWith(RobolectricTestRunner::class)
class HudServiceTest {
  @Test
  fun evenHubStartsServiceWithItsTextAndDemoStopsIt() {
    val hud = App.hud
    hud.settings.update { it.copy(outputMode = OutputMode.EVEN_HUB, language = AppLanguage.EN) }
    try {
      val app = RuntimeEnvironment.getApplication()
      // Switching to EVEN_HUB must already have asked for HudService to start, with no need to
      // idle.
      val started = shadowOf(app).nextStartedService
      assertEquals(HudService::class.java.name, started.component!!.className)
      // create() runs onCreate, which posts the foreground notification read on the next line.
      val service = Robolectric.buildService(HudService::class.java).create().get()
      val notification = shadowOf(service).lastForegroundNotification
      assertEquals("Relaying to the Even Hub app", notification.extras.getString("android.text"))
      // Starting the demo must stop the service while the mode is still EVEN_HUB.
      hud.startDemo()
      val stopped = shadowOf(app).nextStoppedService
      assertEquals(HudService::class.java.name, stopped.component!!.className)
    } finally {
      hud.settings.update { it.copy(outputMode = OutputMode.G2_DIRECT) }
    }
  }
}
