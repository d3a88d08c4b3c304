/*
 * Decides whether HUD text or an image is resent: changed content goes out at once, unchanged
 * content only after REFRESH_MS.
 */
package jp.cylevio.g2runhud.core

object SendPolicy {
    const val REFRESH_MS = 60_000L
    const val MIN_IMAGE_INTERVAL_MS = 5_000L

    fun shouldSendText(text: String, last: String?, lastSentAtMs: Long, nowMs: Long): Boolean =
        text != last || nowMs - lastSentAtMs >= REFRESH_MS

    fun shouldSendImage(value: String, last: String?, active: Boolean, lastSentAtMs: Long, nowMs: Long): Boolean {
        if (!active) return true
        val elapsed = nowMs - lastSentAtMs
        // A changed image value is still throttled to at most one send per 5000 ms.
        return if (value == last) elapsed >= REFRESH_MS else elapsed >= MIN_IMAGE_INTERVAL_MS
    }
}
