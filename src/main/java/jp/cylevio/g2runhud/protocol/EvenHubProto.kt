/*
 * Assembles the hub's protobuf commands. Container properties are nested into a page container,
 * and message wraps that with the command number, magicRandom and a command-specific field number.
 * Images travel separately: imageFragments cuts a BMP into pieces and updateImageRawData wraps
 * each piece.
 */
package jp.cylevio.g2runhud.protocol

object EvenHubProto {
    const val IMAGE_FRAGMENT_SIZE = 4096

    fun textContainerProperty(c: TextContainer, isEventCapture: Boolean): ByteArray =
        ProtobufWriter().apply {
            writeInt32Field(1, c.x); writeInt32Field(2, c.y)
            writeInt32Field(3, c.width); writeInt32Field(4, c.height)
            writeInt32Field(5, c.borderWidth); writeInt32Field(6, c.borderColor)
            writeInt32Field(7, c.borderRadius); writeInt32Field(8, c.paddingLength)
            writeInt32Field(9, c.id); writeStringField(10, c.name)
            writeInt32Field(11, if (isEventCapture) 1 else 0)
            writeStringField(12, c.content)
        }.bytes

    fun imageContainerProperty(c: ImageContainer): ByteArray =
        ProtobufWriter().apply {
            writeInt32Field(1, c.x); writeInt32Field(2, c.y)
            writeInt32Field(3, c.width); writeInt32Field(4, c.height)
            writeInt32Field(5, c.id); writeStringField(6, c.name)
        }.bytes

    private fun pageContainer(
        textContainers: List<TextContainer>,
        imageContainers: List<ImageContainer>,
    ): ByteArray = ProtobufWriter().apply {
        // Field 1 counts text and image containers together, so two texts and one image give 3.
        writeInt32Field(1, textContainers.size + imageContainers.size)
        for ((i, c) in textContainers.withIndex()) {
            // Only the first text container gets the event-capture flag set to 1; every later one
            // gets 0.
            writeMessageField(3, textContainerProperty(c, i == 0))
        }
        for (c in imageContainers) {
            writeMessageField(4, imageContainerProperty(c))
        }
    }.bytes

    /**
     * magicRandom defaults to 0, which is what the image, text, shutdown and heartbeat commands
     * send.
     */
    fun message(cmd: Int, subField: Int, sub: ByteArray, magicRandom: Int = 0): ByteArray =
        ProtobufWriter().apply {
            writeInt32Field(1, cmd); writeInt32Field(2, magicRandom); writeMessageField(subField, sub)
        }.bytes

    fun createPage(
        textContainers: List<TextContainer>,
        magicRandom: Int,
        imageContainers: List<ImageContainer> = emptyList(),
    ): ByteArray = message(EvenHubCmd.CREATE_STARTUP_PAGE, 3, pageContainer(textContainers, imageContainers), magicRandom)

    /**
     * Same payload as createPage, but under REBUILD_PAGE with the page in field 7 instead of field
     * 3.
     */
    fun rebuildPage(
        textContainers: List<TextContainer>,
        magicRandom: Int,
        imageContainers: List<ImageContainer> = emptyList(),
    ): ByteArray = message(EvenHubCmd.REBUILD_PAGE, 7, pageContainer(textContainers, imageContainers), magicRandom)

    fun updateImageRawData(
        containerId: Int, containerName: String, sessionId: Int,
        totalSize: Int, fragmentIndex: Int, fragment: ByteArray,
    ): ByteArray {
        val img = ProtobufWriter().apply {
            writeInt32Field(1, containerId)
            writeStringField(2, containerName)
            writeInt32Field(3, sessionId)
            writeInt32Field(4, totalSize)
            writeInt32Field(5, 0)
            writeInt32Field(6, fragmentIndex)
            // Field 7 repeats this fragment's own length, so the last fragment of a 10000-byte
            // image reports 1808.
            writeInt32Field(7, fragment.size)
            writeBytesField(8, fragment)
        }
        return message(EvenHubCmd.UPDATE_IMAGE_RAW_DATA, 5, img.bytes)
    }

    /**
     * Cuts the buffer into consecutive 4096-byte slices: 10000 bytes give 4096, 4096 and 1808. An
     * empty buffer gives an empty list.
     */
    fun imageFragments(bmp: ByteArray): List<ByteArray> =
        (bmp.indices step IMAGE_FRAGMENT_SIZE).map { i ->
            bmp.copyOfRange(i, minOf(i + IMAGE_FRAGMENT_SIZE, bmp.size))
        }

    fun updateText(containerId: Int, content: String): ByteArray {
        val sub = ProtobufWriter().apply {
            writeInt32Field(1, containerId)
            writeInt32Field(3, 0)
            // Field 4 is the UTF-8 byte length, not the character count, so two kanji give 6.
            writeInt32Field(4, content.toByteArray(Charsets.UTF_8).size)
            writeStringField(5, content)
        }
        return message(EvenHubCmd.UPDATE_TEXT_DATA, 9, sub.bytes)
    }

    fun shutdown(exitMode: Int = 0): ByteArray {
        val sub = ProtobufWriter().apply { writeInt32Field(1, exitMode) }
        return message(EvenHubCmd.SHUTDOWN_PAGE, 11, sub.bytes)
    }

    /**
     * Sends the heartbeat command with an empty body in field 14.
     */
    fun heartbeat(): ByteArray =
        message(EvenHubCmd.HEARTBEAT, 14, ByteArray(0))
}
