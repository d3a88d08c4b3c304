/*
 * Turns a hub reply into an EvenHubResponse. It returns null when top-level field 1 is absent or
 * not an integer. Only fields 4, 6, 8 and 10 are decoded further.
 */
package jp.cylevio.g2runhud.protocol

object EvenHubResponseParser {
    fun parse(payload: ByteArray): EvenHubResponse? {
        val top = payload.parseProtobuf()
        val cmd = top[1] as? Int ?: return null
        // ページ消失: サブメッセージ(4/6/8/10)のfield1が9、またはcmdが9/10
        val pageLost = listOf(4, 6, 8, 10).any { f ->
            (top[f] as? ByteArray)?.parseProtobuf()?.get(1) as? Int == 9
        } || cmd == EvenHubCmd.SHUTDOWN_PAGE
            || cmd == 10
        return EvenHubResponse(cmd, pageLost)
    }
}
