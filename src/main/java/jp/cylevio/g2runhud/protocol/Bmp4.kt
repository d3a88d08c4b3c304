/*
 * Encodes an 8-bit grayscale buffer as an uncompressed 4-bit indexed BMP with a 16-step gray
 * palette. Little-endian helpers write the headers by advancing one shared cursor. The pixel rows
 * are then packed by index arithmetic.
 */
package jp.cylevio.g2runhud.protocol

object Bmp4 {
    private const val HEADER_SIZE = 118   // 14 + 40 + 64(palette) = 0x76

    /** 4bpp indexed BMP。grayscale[y*width+x] = 0..255 (0=黒, 255=白) */
    fun build(grayscale: ByteArray, width: Int, height: Int): ByteArray {
        require(width > 0 && height > 0)
        // Example: a width of 5 needs 3 bytes, which rounds up to 4. The padding bytes stay zero
        // because the array starts zeroed.
        val rowSize = ((width + 1) / 2 + 3) and 3.inv()   // 2px/byte, 4byte境界
        val pixelDataSize = rowSize * height
        val fileSize = HEADER_SIZE + pixelDataSize
        val out = ByteArray(fileSize)
        var p = 0
        fun u8(v: Int) { out[p++] = v.toByte() }
        fun u16(v: Int) { u8(v and 0xff); u8((v ushr 8) and 0xff) }
        fun u32(v: Int) { u16(v and 0xffff); u16((v ushr 16) and 0xffff) }

        // BITMAPFILEHEADER
        u8('B'.code); u8('M'.code)
        u32(fileSize)
        u16(0); u16(0)
        u32(HEADER_SIZE)
        // BITMAPINFOHEADER
        u32(40)
        u32(width); u32(height)
        u16(1); u16(4)          // planes=1, bpp=4
        u32(0)                   // BI_RGB
        u32(pixelDataSize)
        u32(2835); u32(2835)     // 72dpi
        u32(16); u32(0)          // colors
        // パレット16色: i*17 の黒→白
        for (i in 0 until 16) {
            val v = i * 17
            u8(v); u8(v); u8(v); u8(0)
        }
        // ピクセルデータ（下から上、上位ニブル=左ピクセル）
        for (y in 0 until height) {
            val srcY = height - 1 - y
            val rowStart = p
            for (x in 0 until width) {
                val srcIdx = srcY * width + x
                val gray = if (srcIdx < grayscale.size) (grayscale[srcIdx].toInt() and 0xff) else 0
                // The top four bits pick the palette entry. So 255 becomes index 15, shown as 255,
                // and 200 becomes index 12, shown as 204.
                val nibble = gray ushr 4
                val byteIdx = rowStart + x / 2
                // An even pixel overwrites the byte with its high nibble and an odd pixel ORs in
                // the low nibble. With an odd width the final low nibble stays zero.
                out[byteIdx] = if (x % 2 == 0) (nibble shl 4).toByte()
                               else (out[byteIdx].toInt() or nibble).toByte()
            }
            p = rowStart + rowSize
        }
        return out
    }

    /** 全黒4bpp BMP */
    fun black(width: Int, height: Int): ByteArray = build(ByteArray(width * height), width, height)
}
