package jp.cylevio.g2runhud.protocol

data class ImageContainer(
    val id: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    val name: String get() = "img-$id"

    override fun toString(): String =
        "ImageContainer(id=$id${""}$x${""}$y, width=$width, height=$height)"
}
