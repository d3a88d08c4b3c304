/*
 * Describes one text box by id, position, size and content. Its name comes from the id (id 3 gives
 * "text-3"), and border and padding are always zero.
 */
package jp.cylevio.g2runhud.protocol

data class TextContainer(
    val id: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val content: String,
) {
    val name: String get() = "text-$id"
    val borderWidth: Int get() = 0
    val borderColor: Int get() = 0
    val borderRadius: Int get() = 0
    val paddingLength: Int get() = 0
}
