/*
 * A parsed hub reply: its command number and whether the page was lost.
 */
package jp.cylevio.g2runhud.protocol

data class EvenHubResponse(val cmd: Int, val pageLost: Boolean)
