/*
 * Command numbers placed in field 1 of DevSettingsProto messages.
 */
package jp.cylevio.g2runhud.protocol

object DevCfgCmd {
    const val AUTHENTICATION = 0x04
    const val PIPE_ROLE_CHANGE = 0x05
    const val TIME_SYNC = 0x80
    const val BASE_CONN_HEARTBEAT = 0x0E
}
