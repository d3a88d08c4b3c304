/*
 * Splits a payload into framed packets of at most 236 data bytes each, numbered from 1. A CRC16 of
 * the whole payload is appended to the last packet only.
 */
package jp.cylevio.g2runhud.protocol

import java.io.ByteArrayOutputStream

object EvenTransport {
    fun buildPackets(syncId: Int, serviceId: Int, payload: ByteArray, reserveFlag: Boolean = false): List<ByteArray> {
        val chunks = mutableListOf<ByteArray>()
        var o = 0
        while (o < payload.size) {
            val e = minOf(o + G2Ble.MAX_PACKET_PAYLOAD, payload.size)
            chunks.add(payload.copyOfRange(o, e)); o = e
        }
        if (chunks.isEmpty()) chunks.add(ByteArray(0))
        // A payload that fills its last chunk exactly gets an extra empty packet to carry the CRC,
        // so 472 bytes give three packets.
        if (chunks.last().size == G2Ble.MAX_PACKET_PAYLOAD) chunks.add(ByteArray(0))

        val total = chunks.size
        val crc = crc16(payload)
        val flag = if (reserveFlag) 0x20 else 0x00

        return chunks.mapIndexed { idx, chunk ->
            val index = idx + 1
            val last = index == total
            ByteArrayOutputStream().run {
                write(G2Ble.HEADER_BYTE)
                write(0x21)
                write(syncId and 0xFF)
                // On the last packet, the length byte includes the two CRC bytes.
                write(chunk.size + if (last) 2 else 0)
                write(total)
                write(index)
                write(serviceId)
                write(flag)
                write(chunk)
                if (last) { write(crc and 0xFF); write((crc ushr 8) and 0xFF) }
                toByteArray()
            }
        }
    }
}

/**
 * Computes a 16-bit CRC byte by byte from 0xFFFF without a lookup table; EvenTransport sends it
 * low byte first.
 */
fun crc16(data: ByteArray): Int {
    var crc = 0xFFFF
    for (b in data) {
        var x = (((crc shl 8) and 0xFF00) or (crc ushr 8)) xor (b.toInt() and 0xFF)
        x = x xor ((x and 0xFF) ushr 4)
        x = x xor ((x shl 12) and 0xFFFF)
        x = x xor ((((x and 0xFF) shl 5)) and 0xFFFF)
        crc = x
    }
    return crc and 0xFFFF
}
