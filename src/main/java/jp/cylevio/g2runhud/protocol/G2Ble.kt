/*
 * BLE identifiers and framing limits; CCCD is the standard notification-enabling descriptor.
 */
package jp.cylevio.g2runhud.protocol

object G2Ble {
    const val SERVICE_UUID = "00002760-08c2-11e1-9073-0e8ac72e0000"
    const val CHAR_WRITE = "00002760-08c2-11e1-9073-0e8ac72e5401"
    const val CHAR_NOTIFY = "00002760-08c2-11e1-9073-0e8ac72e5402"
    const val AUDIO_NOTIFY = "00002760-08c2-11e1-9073-0e8ac72e6402"
    const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"

    const val HEADER_BYTE = 0xAA
    const val SOURCE_PHONE = 0x01
    const val DEST_GLASSES = 0x02
    /**
     * Eight header bytes plus 236 data bytes plus two CRC bytes, matching how EvenTransport frames
     * them.
     */
    const val MAX_PACKET_SIZE = 246
    const val MAX_PACKET_PAYLOAD = 236
    const val REQUIRED_MTU = 249
}
