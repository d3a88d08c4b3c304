/*
 * Turns a short numeric string into a one-byte-per-pixel grayscale image using a 7-row bitmap
 * font. render looks up each character's glyph and picks the largest whole-pixel cell size that
 * fits the whole string. It centres the block and paints each lit font pixel through fill, which
 * clips to the image bounds. The object holds no mutable state, so calls are independent.
 */
package jp.cylevio.g2runhud.core

import kotlin.math.floor

/**
 * HUD の数字を小さな 7 行ドットフォントでバイト画像にラスタライズする。
 */
object DotDigits {
    /** 数字画像の幅/高さ(px)。 */
    const val IMG_W: Int = 192
    const val IMG_H: Int = 88

    /**
     * Pixels trimmed from each dot so neighbouring dots stay visually separate.
     */
    private const val INSET = 2
    private const val GAP = 1
    private const val ROWS = 7

    private val font: Map<Char, List<String>> = mapOf<Char, List<String>>(
        '0' to listOf(" ### ", "#   #", "#  ##", "# # #", "##  #", "#   #", " ### "),
        '1' to listOf("  #  ", " ##  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### "),
        '2' to listOf(" ### ", "#   #", "    #", "   # ", "  #  ", " #   ", "#####"),
        '3' to listOf("#####", "   # ", "  #  ", "   # ", "    #", "#   #", " ### "),
        '4' to listOf("   # ", "  ## ", " # # ", "#  # ", "#####", "   # ", "   # "),
        '5' to listOf("#####", "#    ", "#### ", "    #", "    #", "#   #", " ### "),
        '6' to listOf("  ## ", " #   ", "#    ", "#### ", "#   #", "#   #", " ### "),
        '7' to listOf("#####", "    #", "   # ", "  #  ", " #   ", " #   ", " #   "),
        '8' to listOf(" ### ", "#   #", "#   #", " ### ", "#   #", "#   #", " ### "),
        '9' to listOf(" ### ", "#   #", "#   #", " ####", "    #", "   # ", " ##  "),
        ':' to listOf(" ", " ", "#", " ", "#", " ", " "),
        '.' to listOf(" ", " ", " ", " ", " ", " ", "#"),
        '-' to listOf("     ", "     ", "     ", "#####", "     ", "     ", "     "),
    )

    /**
     * [text] の数字と(:.-)を白画素(255)、それ以外の背景を黒(0)で [width]x[height] のグレースケール
     * ビットマップに描く。行単位(左上原点)。描ける文字が無ければ全面黒。
     */
    fun render(text: String, width: Int = IMG_W, height: Int = IMG_H): ByteArray {
        val px = ByteArray(width * height) // 0 = 黒
        // Unmapped characters, such as letters or inner spaces, are dropped silently rather than
        // leaving a gap.
        val glyphs = text.trim().mapNotNull { font[it] }
        if (glyphs.isEmpty()) return px

        // Width in font columns, e.g. "12:34" is 5+5+1+5+5 plus 4 gaps = 25.
        val charW = glyphs.sumOf { it.first().length } + GAP * (glyphs.size - 1)
        // For "12:34" in 192x88, min(7.68, 12.57) floors to 7, giving a 175x49 block at offset (8,
        // 19). The lower bound of 2 can make a long string overflow, leaving negative offsets that
        // fill clips.
        val cell = maxOf(
            2.0,
            floor(minOf(width.toDouble() / charW, height.toDouble() / ROWS)),
        ).toInt()
        val blockW = charW * cell
        val blockH = cell * ROWS
        val x0 = floorOf((width - blockW) / 2.0)
        val y0 = floorOf((height - blockH) / 2.0)

        var col = 0
        glyphs.forEach { glyph ->
            for (row in 0 until ROWS) {
                val line = glyph[row]
                for (c in line.indices) {
                    if (line[c] == '#') {
                        // Each '#' becomes a square of cell minus INSET pixels at its cell's
                        // top-left corner.
                        fill(px, width, height, x0 + (col + c) * cell, y0 + row * cell, cell - INSET, cell - INSET)
                    }
                }
            }
            col += glyph.first().length + GAP
        }
        return px
    }

    /**
     * Clamps the rectangle to the bitmap, so partly off-image dots are cut instead of indexing out
     * of range; a non-positive size draws nothing.
     */
    private fun fill(px: ByteArray, w: Int, h: Int, x0: Int, y0: Int, fw: Int, fh: Int) {
        for (y in maxOf(0, y0) until minOf(h, y0 + fh)) {
            val rowBase = y * w
            for (x in maxOf(0, x0) until minOf(w, x0 + fw)) {
                px[rowBase + x] = 0xFF.toByte()
            }
        }
    }

    /**
     * Floors rather than truncates, so negative offsets round down.
     */
    private fun floorOf(v: Double): Int = floor(v).toInt()
}
