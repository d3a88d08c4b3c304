package jp.cylevio.g2runhud.protocol

fun protobuf(block: ProtobufWriter.() -> Unit): ByteArray {
    return ProtobufWriter().apply(block).bytes
}

fun ByteArray.parseProtobuf(): Map<Int, Any> = ProtobufReader(this).parseFields()

fun ByteArray.toHex(): String = joinToString("") { "".format(it) }
