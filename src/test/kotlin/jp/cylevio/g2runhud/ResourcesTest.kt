/*
 * Checks that the notification icon, the app theme and the launcher background colour resolve
 * through their generated R ids.
 */
package jp.cylevio.g2runhud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
  @Test
  fun themeAndNotificationIconResolveByRIds() {
    val app = RuntimeEnvironment.getApplication()
    assertNotNull(app.getDrawable(R.drawable.ic_stat_hud))
    assertEquals("Theme.G2RunHUD", app.resources.getResourceEntryName(R.style.Theme_G2RunHUD))
    assertEquals("ic_launcher_background", app.resources.getResourceEntryName(R.color.ic_launcher_background))
  }
}
