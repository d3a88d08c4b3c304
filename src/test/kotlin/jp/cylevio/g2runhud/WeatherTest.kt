package jp.cylevio.g2runhud

import android.Manifest
import android.os.Looper
import jp.cylevio.g2runhud.core.AppLanguage
import jp.cylevio.g2runhud.core.OutputMode
import jp.cylevio.g2runhud.core.RelayHttp
import java.net.URL
import org.json.JSONObject
import jp.cylevio.g2runhud.stubs.WeatherServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
  private val server = WeatherServerStandIn()
  private val weather get() = App.hud.weather

  @Before
  fun setUp() {
    // English is set first because the status checks below match English prefixes such as Fetching
    // and Updated.
    App.hud.settings.update { it.copy(language = AppLanguage.EN) }
    server.install(RuntimeEnvironment.getApplication())
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
  }

  @After
  fun tearDown() = server.stop()

  /** 取得が終わる（状態が「取得中」でなくなる）まで待つ。 */
  private fun fetch(force: Boolean = true) {
    weather.requestAndUpdate(force)
    awaitFetch()
  }

  private fun awaitFetch() {
    // Each round idles the main looper and sleeps 50 ms, for up to 100 rounds (about 5 s); if the
    // status still starts with Fetching after that, it returns without failing.
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      if (!weather.status.startsWith("Fetching")) return
      Thread.sleep(50)
    }
  }

  @Test
  fun positionToOpenMeteoSetsTheWeatherLine() {
    fetch()
    // With the default fix 35.68 / 139.76 and a base of 30, the temperature is 30 - 17.84 = 12.16,
    // rounded to one decimal as 12.2. The humidity is 40 + 39 = 79, which is not above 80, so the
    // weather code is 1, expected here as Fair.
    assertEquals(server.temperatureAt(35.68), weather.temperature!!, 0.01)
    assertEquals(server.humidityAt(139.76), weather.humidity)
    assertEquals("Fair", weather.weatherDesc)
    assertTrue(weather.status, weather.status.startsWith("Updated") && weather.status.endsWith("(Open-Meteo)"))
  }

  @Test
  fun openMeteoFailingFallsBackToMetNo() {
    server.failing = setOf("openmeteo")
    fetch()
    assertEquals(server.temperatureAt(35.68), weather.temperature!!, 0.01)
    assertTrue(weather.status, weather.status.endsWith("(met.no)"))
  }

  @Test
  fun bothFailingKeepsOldValuesWithFailureStatus() {
    fetch()
    val old = weather.temperature
    // With a base of 10, a successful fetch would give 2.2 instead of 12.2, so an unchanged
    // temperature shows that the old value was kept.
    server.baseTemperature = 10.0
    server.failing = setOf("openmeteo", "metno")
    fetch()
    assertEquals(old, weather.temperature)
    assertEquals("Failed: HTTP 503 (met.no)", weather.status)
  }

  @Test
  fun noLocationPermissionGivesThatStatus() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    fetch()
    assertTrue(weather.status, weather.status.startsWith("Location is not allowed"))
    assertEquals(0, server.requests)
  }

  @Test
  fun hourlyIntervalSkipsASecondFetch() {
    fetch()
    val requests = server.requests
    fetch(force = false)
    assertEquals(requests, server.requests)
  }

  @Test
  fun evenHubModeFetchesTheWeatherItRelays() {
    App.hud.settings.update { it.copy(outputMode = OutputMode.EVEN_HUB) }
    try {
      // Nothing calls requestAndUpdate here; the checks expect the switch to EVEN_HUB to start a
      // fetch and the relay's /run JSON to carry the same weather line.
      awaitFetch()
      val run = JSONObject(URL("http://127.0.0.1:${RelayHttp.PORT}/run").readText())
      assertEquals(server.temperatureAt(35.68), weather.temperature!!, 0.01)
      assertEquals(App.hud.weatherLine(), run.getString("weather"))
    } finally {
      // The mode is restored in finally so a failed assertion does not leave later tests in Even
      // Hub mode.
      App.hud.settings.update { it.copy(outputMode = OutputMode.G2_DIRECT) }
    }
  }
}
