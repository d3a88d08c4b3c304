/*
 * Computes a 16-bit CRC byte by byte from 0xFFFF without a lookup table; EvenTransport sends it
 * low byte first.
 */
@file:JvmName("EvenTransportKt")

package jp.cylevio.g2runhud.protocol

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
