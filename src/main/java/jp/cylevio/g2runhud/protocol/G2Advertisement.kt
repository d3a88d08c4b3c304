/*
 * Reads advertisement manufacturer data and device names. fromAndroid prepends the company ID
 * little-endian, which gives the layout serialNumber expects.
 */
package jp.cylevio.g2runhud.protocol

object G2Advertisement {
    enum class Side { LEFT, RIGHT }

    /** bytes先頭から16bytes。[0..1]=メーカーID(LE)、[2..15]=シリアルASCII */
    fun serialNumber(bytes: ByteArray): String? {
        if (bytes.size < 16) return null
        // Control characters, such as NUL padding, are removed from the result.
        return String(bytes, 2, 14, Charsets.US_ASCII).replace(Regex("[\\x00-\\x1F\\x7F]"), "")
    }

    /** Android SparseArrayをG2が期待する連結形式（先頭にメーカーID LE）に変換 */
    fun fromAndroid(companyId: Int, data: ByteArray): ByteArray =
        byteArrayOf((companyId and 0xFF).toByte(), ((companyId ushr 8) and 0xFF).toByte()) + data

    /** デバイス名からサイド判定（G2は"_L_"/"_R_"含む） */
    fun side(name: String): Side? = when {
        "_L_" in name -> Side.LEFT
        "_R_" in name -> Side.RIGHT
        else -> null
    }
}
