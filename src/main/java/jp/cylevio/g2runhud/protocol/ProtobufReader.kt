package jp.cylevio.g2runhud.protocol

class ProtobufReader(private val data: ByteArray) {
    private var offset = 0

    val hasMore: Boolean get() = offset < data.size

    fun readVarint(): Long? {
        var result = 0L
        var shift = 0
        while (offset < data.size) {
            val b = data[offset++]
            result = result or ((b.toLong() and 0x7F) shl shift)
            if ((b.toInt() and 0x80) == 0) return result
            shift += 7
            if (shift > 63) return null
        }
        return null
    }

    fun readBytes(): ByteArray? {
        val len = readVarint()?.toInt() ?: return null
        if (len < 0 || offset + len > data.size) return null
        return data.copyOfRange(offset, offset + len).also { offset += len }
    }

    private fun skipField(wireType: Int) {
        when (wireType) {
            0 -> readVarint()
            1 -> offset += 8
            2 -> readBytes()
            5 -> offset += 4
        }
    }

    fun parseFields(): Map<Int, Any> {
        val fields = linkedMapOf<Int, Any>()
        while (hasMore) {
            val tag = readVarint() ?: break
            val fieldNumber = (tag ushr 3).toInt()
            val wireType = (tag and 7L).toInt()
            when (wireType) {
                0 -> readVarint()?.let { fields[fieldNumber] = it.toInt() }
                2 -> readBytes()?.let { fields[fieldNumber] = it }
                else -> skipField(wireType)
            }
        }
        return fields
    }
}
