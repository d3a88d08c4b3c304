package jp.cylevio.g2runhud.protocol

enum class PhoneType(val value: Int) {
    IOS(3), ANDROID(4)
}
