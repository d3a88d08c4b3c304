package jp.cylevio.g2runhud.protocol

object G2SettingProto {
    private const val DEVICE_RECEIVE_REQUEST = 2
    private const val DEVICE_SEND_TO_APP = 3

    data class Battery(val level: Int?, val charging: Boolean?)

    fun requestInfo(magicRandom: Int): ByteArray = protobuf {
        writeInt32Field(1, DEVICE_RECEIVE_REQUEST)
        writeInt32Field(2, magicRandom)
        val sub = ProtobufWriter().apply { writeInt32Field(1, 1) }
        writeMessageField(4, sub.bytes)
    }

    fun parseBattery(payload: ByteArray): Battery? {
        val fields = payload.parseProtobuf()
        val msgType = fields[1] as? Int ?: return null
        if (msgType != DEVICE_RECEIVE_REQUEST && msgType != DEVICE_SEND_TO_APP) return null
        val sub = fields[4] as? ByteArray ?: return null
        val subFields = sub.parseProtobuf()
        val level = (subFields[12] as? Int)?.takeIf { it in 0..100 }
        val charging = (subFields[13] as? Int)?.let { it != 0 }
        if (level == null && charging == null) return null
        return Battery(level = level, charging = charging)
    }
}
