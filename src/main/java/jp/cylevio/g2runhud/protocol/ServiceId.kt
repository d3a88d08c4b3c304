package jp.cylevio.g2runhud.protocol

object ServiceId {
    const val DASHBOARD = 0x01
    const val MENU = 0x03
    const val NOTIFICATION = 0x04
    const val NAVIGATION = 0x08
    const val G2_SETTING = 0x09
    const val EVEN_AI = 0x07
    const val GESTURE_CTRL = 0x0D
    const val UI_SETTING = 0x0C
    const val DEVICE_SETTINGS = 0x80
    const val EVEN_HUB_CTRL = 0x81
    const val EVEN_HUB = 0xE0
    const val ONBOARDING = 0x10
}
