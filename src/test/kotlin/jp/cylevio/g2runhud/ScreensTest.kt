/*
 * Robolectric tests of the code-built screens, which find views by walking the view tree for
 * TextViews and matching their text. They cover the main screen's G2 status and live log updates,
 * opening Help on first start, the language radio saving the choice and rebuilding the screen, the
 * bounds of the spacing stepper, and the demo button.
 */
package jp.cylevio.g2runhud

import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import jp.cylevio.g2runhud.core.AppLanguage
import jp.cylevio.g2runhud.ui.HelpActivity
import jp.cylevio.g2runhud.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
  /**
   * Depth-first walk. Buttons and RadioButtons are TextViews, so they are collected too.
   */
  private fun texts(v: View): List<TextView> =
      if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
      else listOfNotNull(v as? TextView)

  private fun TextView.find(text: String) = texts(rootView).first { it.text.contains(text) }

  private fun shown(v: View) = texts(v).joinToString("\n") { it.text }

  @Test
  fun mainScreenShowsStatusAndReactsToHudChanges() {
    // Marking Help as shown stops MainActivity from starting HelpActivity during setup.
    App.hud.settings.helpShown = true
    App.hud.settings.update { it.copy(language = AppLanguage.EN) }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val root = activity.window.decorView
    assertTrue(shown(root).contains("G2: IDLE"))
    App.hud.onLog("hello log")
    // Hud listeners run through the main looper, so it is idled before the text is checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shown(root).contains("hello log"))
  }

  @Test
  fun firstStartOpensHelpAndClosingSetsHelpShown() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Drains every started activity until nextStartedActivity returns null.
    val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
    assertTrue(started.any { it.component?.className == HelpActivity::class.java.name })
    // Opening Help does not set helpShown. Only finishing HelpActivity does, which the next two
    // lines check.
    assertFalse(App.hud.settings.helpShown)
    Robolectric.buildActivity(HelpActivity::class.java).setup().get().finish()
    assertTrue(App.hud.settings.helpShown)
  }

  @Test
  fun settingsPersistAndLanguageChangeRecreates() {
    App.hud.settings.update { it.copy(language = AppLanguage.EN) }
    val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    val root = controller.get().window.decorView
    (texts(root).first { it.text == "日本語" } as RadioButton).isChecked = true
    // A new HudSettings reads the stored options, which shows the choice was saved and not just
    // held in memory.
    assertEquals(AppLanguage.JA, HudSettings(controller.get()).options.language)
    // Idling lets the language change rebuild the settings screen before its text is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shown(controller.get().window.decorView).contains("言語"))
  }

  @Test
  fun spacingStepperStaysWithin1To20() {
    App.hud.settings.update { it.copy(language = AppLanguage.EN, itemSpacing = 1) }
    val root = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView
    val minus = texts(root).first { it.text == "−" }
    val plus = texts(root).first { it.text == "+" }
    // At 1, minus must leave the value at 1, and 25 presses of plus must stop at 20.
    minus.performClick()
    assertEquals(1, App.hud.options.itemSpacing)
    repeat(25) { plus.performClick() }
    assertEquals(20, App.hud.options.itemSpacing)
    assertTrue(shown(root).contains("Spacing between items: 20"))
  }

  @Test
  fun demoFillsRunData() {
    App.hud.settings.helpShown = true
    val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
    // Either label is accepted, because the language depends on whatever state earlier tests left.
    texts(root).first { it.text == "Start Demo" || it.text == "デモを開始" }.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(App.hud.demo)
    assertNotEquals(0, App.hud.garmin.runData.heartRate)
    assertTrue(App.hud.weatherLine().contains("22"))
  }
}
