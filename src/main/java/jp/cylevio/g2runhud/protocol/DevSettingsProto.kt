/*
 * Builds device-settings protobuf messages that all share one shape. Field 1 holds a DevCfgCmd
 * value and field 2 echoes the caller's magicRandom. The command-specific body goes under its own
 * field number.
 */
package jp.cylevio.g2runhud.protocol

object DevSettingsProto {
    fun auth(magicRandom: Int, phoneType: PhoneType): ByteArray {
        // The body's field 1 is always true, and field 2 carries the phone type's numeric value.
        val app = ProtobufWriter().apply { writeBoolField(1, true); writeInt32Field(2, phoneType.value) }
        return ProtobufWriter().apply {
            writeInt32Field(1, DevCfgCmd.AUTHENTICATION)
            writeInt32Field(2, magicRandom)
            writeMessageField(3, app.bytes)
        }.bytes
    }

    fun pipeRoleChange(magicRandom: Int): ByteArray {
        val body = ProtobufWriter().apply { writeInt32Field(1, 1) }
        return ProtobufWriter().apply {
            writeInt32Field(1, DevCfgCmd.PIPE_ROLE_CHANGE)
            writeInt32Field(2, magicRandom)
            writeMessageField(4, body.bytes)
        }.bytes
    }

    fun timeSync(magicRandom: Int, epochSeconds: Long, tzOffsetSeconds: Int): ByteArray {
        // Sends local seconds rather than UTC: epoch 1000 with offset 3600 is written as 4600.
        val body = ProtobufWriter().apply { writeInt32Field(1, (epochSeconds + tzOffsetSeconds).toInt()) }
        return ProtobufWriter().apply {
            writeInt32Field(1, DevCfgCmd.TIME_SYNC)
            writeInt32Field(2, magicRandom)
            writeMessageField(128, body.bytes)
        }.bytes
    }

    fun baseHeartbeat(magicRandom: Int): ByteArray = ProtobufWriter().apply {
        writeInt32Field(1, DevCfgCmd.BASE_CONN_HEARTBEAT)
        writeInt32Field(2, magicRandom)
        writeMessageField(13, ByteArray(0))
    }.bytes
}
