/*
 * Command numbers written into field 1 of EvenHubProto messages and compared in
 * EvenHubResponseParser.
 */
package jp.cylevio.g2runhud.protocol

object EvenHubCmd {
    const val CREATE_STARTUP_PAGE = 0
    const val OS_NOTIFY_EVENT_TO_APP = 2
    const val UPDATE_IMAGE_RAW_DATA = 3
    const val UPDATE_TEXT_DATA = 5
    const val REBUILD_PAGE = 7
    const val SHUTDOWN_PAGE = 9
    const val HEARTBEAT = 12
}
