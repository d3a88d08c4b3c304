package jp.cylevio.g2runhud.protocol

object InitProto {
    fun skipOnboarding(magicRandom: Int): ByteArray = protobuf {
        writeInt32Field(1, 1)
        writeInt32Field(2, magicRandom)
        val sub = ProtobufWriter().apply { writeInt32Field(1, 4) }
        writeMessageField(3, sub.bytes)
    }

    fun gestureCtrlInit(magicRandom: Int): ByteArray = protobuf {
        writeInt32Field(1, 0)
        writeInt32Field(2, magicRandom)
    }

    fun uiSettingQuery(magicRandom: Int): ByteArray = protobuf {
        writeInt32Field(1, 2)
        writeInt32Field(2, magicRandom)
        writeMessageField(4, ByteArray(0))
    }

    fun dashboardDisplaySettings(magicRandom: Int, twelveHour: Boolean, metric: Boolean): ByteArray {
        val settings = protobuf {
            writeInt32Field(1, 4)
            writeInt32Field(2, 3)
            writeMessageField(3, ByteArray(0))
            writeInt32Field(4, 4)
            writeMessageField(5, ByteArray(0))
            writeInt32Field(6, if (twelveHour) 1 else 0)
            writeInt32Field(7, if (metric) 1 else 2)
        }
        return protobuf {
            writeInt32Field(1, 2)
            writeInt32Field(2, magicRandom)
            val wrapper = ProtobufWriter().apply { writeMessageField(2, settings) }
            writeMessageField(4, wrapper.bytes)
        }
    }

    fun setHeyEven(magicRandom: Int, enabled: Boolean): ByteArray {
        return protobuf {
            writeInt32Field(1, 10)
            writeInt32Field(2, magicRandom)
            val sub = ProtobufWriter().apply {
                if (enabled) writeInt32Field(1, 1)
                writeInt32Field(2, 32)
            }
            writeMessageField(13, sub.bytes)
        }
    }
}
