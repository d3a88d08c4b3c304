package jp.cylevio.g2runhud.protocol

import java.io.ByteArrayOutputStream

class PacketReassembler {
    data class Message(val serviceId: Int, val payload: ByteArray) {
        override fun toString(): String = "Message(serviceId=$serviceId, payload=${payload.contentToString()})"
    }

    private val partials = mutableMapOf<String, ByteArrayOutputStream>()

    fun handlePacket(raw: ByteArray, sourceKey: String = ""): Message? {
        if (raw.size < 8 || raw[0].u8 != G2Ble.HEADER_BYTE) return null
        val headerLen = 8 + raw[3].u8
        if (raw.size < headerLen) return null

        val total = raw[4].u8
        val index = raw[5].u8
        val serviceId = raw[6].u8
        val counter = raw[7].u8
        val version = (counter ushr 1) and 0x0F
        if (version != 0) return null

        val payloadEnd = if (index == total) headerLen - 2 else headerLen
        if (payloadEnd < 8) return null
        var payload = raw.copyOfRange(8, payloadEnd)
        // Fragments are buffered per source, service and sync id until the last one arrives.
        val key = "$sourceKey-$serviceId-${raw[2].u8}"
        if (index > 1) {
            (partials[key] ?: return null).write(payload)
        } else if (total > 1) {
            partials[key] = ByteArrayOutputStream().apply { write(payload) }
        }
        if (index != total) return null
        payload = partials.remove(key)?.toByteArray() ?: payload
        return Message(serviceId, payload)
    }

    private val Byte.u8: Int get() = toInt() and 0xFF
}
