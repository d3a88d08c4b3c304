package jp.cylevio.g2runhud.protocol

import java.io.ByteArrayOutputStream

class ProtobufWriter {
    private val out = ByteArrayOutputStream()

    val bytes: ByteArray get() = out.toByteArray()

    fun writeVarint(value: Long) {
        var v = value
        while (v and 0x7F.inv().toLong() != 0L) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }

    fun writeInt32Field(fieldNumber: Int, value: Int) {
        writeVarint((fieldNumber shl 3).toLong())
        writeVarint(value.toLong())
    }

    fun writeInt64Field(fieldNumber: Int, value: Long) {
        writeVarint((fieldNumber shl 3).toLong())
        writeVarint(value)
    }

    fun writeBoolField(fieldNumber: Int, value: Boolean) = writeInt32Field(fieldNumber, if (value) 1 else 0)

    fun writeBytesField(fieldNumber: Int, value: ByteArray) {
        writeVarint(((fieldNumber shl 3) or 2).toLong())
        writeVarint(value.size.toLong())
        out.write(value)
    }

    fun writeStringField(fieldNumber: Int, value: String) = writeBytesField(fieldNumber, value.toByteArray(Charsets.UTF_8))

    fun writeMessageField(fieldNumber: Int, subMessage: ByteArray) = writeBytesField(fieldNumber, subMessage)
}
