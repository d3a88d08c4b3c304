/*
 * Fixed pixel positions and sizes for the HUD screen, clock box, text rows and digit image, whose
 * size equals DotDigits' defaults.
 */
package jp.cylevio.g2runhud.core

object HudLayout {
    const val SCREEN_W = 576
    const val SCREEN_H = 288
    const val CLOCK_X = 304
    const val CLOCK_W = 184
    const val CLOCK_H = 120
    // テキストデータ行
    const val LINE_H = 28
    const val MAX_LINES = 10
    // 数字画像(幅192x高さ88)
    const val IMG_X = 0
    const val IMG_Y = 100
    const val IMG_W = 192
    const val IMG_H = 88
}
