/*
 * Drives the G2 HUD by splitting the screen into a full-screen text area, a clock area and an
 * image area. Each area is sent only when SendPolicy finds its content changed or its refresh
 * interval passed. display is called repeatedly with fresh run data. On the first call after a
 * reset it prepares the containers, then updates main text, weather requests, clock and the
 * Large-mode bitmap in that order. The last-sent values and timestamps are shared state that reset
 * wipes on connect and disconnect, so the next display call redraws everything.
 */
package jp.cylevio.g2runhud.display

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.cylevio.g2runhud.ble.G2Connection
import jp.cylevio.g2runhud.core.DotDigits
import jp.cylevio.g2runhud.core.HudLayout
import jp.cylevio.g2runhud.core.HudOptions
import jp.cylevio.g2runhud.core.HudText
import jp.cylevio.g2runhud.core.OutputMode
import jp.cylevio.g2runhud.core.RunData
import jp.cylevio.g2runhud.core.SendPolicy
import jp.cylevio.g2runhud.protocol.Bmp4

class G2DisplayManager(
    private val g2: G2Connection,
    private val weatherLine: () -> String,
    private val requestWeather: () -> Unit,
    private val phoneBattery: () -> String
) {
    /**
     * Main-looper handler, so the delayed initial draw runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.US)

    /**
     * Cleared by reset, so the containers are created again after every reconnection.
     */
    private var containersPrepared = false
    private var initialDraw: Runnable? = null
    private var lastFullText: String? = null
    private var lastFullTextSentAt = 0L
    private var lastClockText: String? = null
    private var lastClockTextSentAt = 0L
    /**
     * True while a bitmap is on screen; while it is false, shouldSendImage sends immediately.
     */
    private var largeActive = false
    private var lastLargeValue: String? = null
    private var lastImageSentAt = 0L
    private var lastWeatherRequestAt = 0L
    var glassesBatteryLevel: Int? = null
    var glassesCharging: Boolean? = null

    private val fullRect = G2Connection.Rect(0, 0, HudLayout.SCREEN_W, HudLayout.SCREEN_H)
    private val clockRect = G2Connection.Rect(HudLayout.CLOCK_X, 0, HudLayout.CLOCK_W, HudLayout.CLOCK_H)
    /**
     * Its width and height also size the rendered dot-digit bitmap and the BMP built from it.
     */
    private val imageRect = G2Connection.Rect(HudLayout.IMG_X, HudLayout.IMG_Y, HudLayout.IMG_W, HudLayout.IMG_H)

    /**
     * Pushes the current run data to the G2 when output goes directly to the
     * glasses. Text is resent when its content changes or after the refresh
     * interval. In Large mode the main value is also drawn as a bitmap.
     */
    fun display(data: RunData, o: HudOptions, demo: Boolean) {
        // In demo mode, in other output modes or before the link is ready, nothing is sent and no
        // timestamp advances.
        if (o.outputMode != OutputMode.G2_DIRECT || demo || !g2.isReady) return
        // Uptime is the same clock used by every stored timestamp, so the elapsed-time checks
        // compare like with like.
        val now = SystemClock.uptimeMillis()

        if (!containersPrepared) {
            g2.prepareContainers(listOf(fullRect, clockRect), listOf(imageRect))
            containersPrepared = true
        }

        val useLarge = o.useLarge

        // Main area: full-screen text, bottom-aligned.
        val fullText = HudText.bottomAligned(data.g2DisplayText(o, useLarge))
        if (SendPolicy.shouldSendText(fullText, lastFullText, lastFullTextSentAt, now)) {
            g2.sendTextAt(fullText, fullRect)
            lastFullText = fullText
            lastFullTextSentAt = now
        }
        // Zero means no request yet, so the first call requests weather, then at most once per
        // 60000 ms; reset leaves this timestamp alone.
        if (lastWeatherRequestAt == 0L || now - lastWeatherRequestAt >= WEATHER_REQUEST_INTERVAL_MS) {
            lastWeatherRequestAt = now
            requestWeather()
        }

        // Clock area: time, weather, heading and battery levels.
        val clock = HudText.clockText(
            timeFormat.format(Date()),
            weatherLine(),
            HudText.compass(data.headingDeg, o.language),
            HudText.battery(glassesBatteryLevel, glassesCharging),
            phoneBattery()
        )
        // Example: an unchanged clock string sent at t=0 is resent at t=60000 by the refresh rule.
        if (SendPolicy.shouldSendText(clock, lastClockText, lastClockTextSentAt, now)) {
            g2.sendTextAt(clock, clockRect)
            lastClockText = clock
            lastClockTextSentAt = now
        }

        updateLargeImage(data, o, useLarge, now)
    }

    /** In Large mode, render the main value as a dot-digit bitmap in the image area.
     *  Otherwise clear any image previously left on screen. */
    private fun updateLargeImage(data: RunData, o: HudOptions, useLarge: Boolean, now: Long) {
        if (!useLarge) {
            // Clearing only when a bitmap was drawn avoids a clear command on every non-Large
            // frame.
            if (largeActive) {
                g2.clearBitmap(imageRect)
                largeActive = false
                lastLargeValue = null
            }
            return
        }
        // A null value leaves any current bitmap and its state untouched.
        val value = data.largeValue(o) ?: return
        // Example: a value that changes 3000 ms after the last image is skipped, because 3000 <
        // 5000, and goes out on a later call.
        if (SendPolicy.shouldSendImage(value, lastLargeValue, largeActive, lastImageSentAt, now)) {
            val bitmap = DotDigits.render(value, imageRect.width, imageRect.height)
            val bmp = Bmp4.build(bitmap, imageRect.width, imageRect.height)
            g2.displayBitmap(bmp, imageRect)
            largeActive = true
            lastLargeValue = value
            lastImageSentAt = now
        }
    }

    /** Resets send state, requests weather and schedules the first draw after
     *  a short delay if the G2 is still ready then. */
    fun onConnected(draw: () -> Unit) {
        reset()
        requestWeather()
        // Readiness is checked again when the runnable fires, since the link may drop during the
        // 1500 ms delay. The runnable is kept so that reset can cancel it.
        initialDraw = Runnable { if (g2.isReady) draw() }.also {
            handler.postDelayed(it, INITIAL_DRAW_DELAY_MS)
        }
    }

    fun onDisconnected() {
        reset()
        // The battery values come from the glasses, so they are cleared here, while reset alone
        // keeps them.
        glassesBatteryLevel = null
        glassesCharging = null
    }

    private fun reset() {
        // Cancels a pending initial draw so that an old one cannot fire after a later connect or
        // disconnect.
        initialDraw?.let { handler.removeCallbacks(it) }
        initialDraw = null
        containersPrepared = false
        lastFullText = null; lastFullTextSentAt = 0L
        lastClockText = null; lastClockTextSentAt = 0L
        largeActive = false; lastLargeValue = null; lastImageSentAt = 0L
    }

    companion object {
        private const val INITIAL_DRAW_DELAY_MS = 1500L
        /**
         * Equal to SendPolicy.REFRESH_MS in value, but set separately.
         */
        private const val WEATHER_REQUEST_INTERVAL_MS = 60_000L
    }
}
