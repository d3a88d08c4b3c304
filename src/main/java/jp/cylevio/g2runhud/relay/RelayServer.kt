/*
 * Serves HTTP on RelayHttp.PORT. start() binds a ServerSocket and runs an accept loop on a daemon
 * thread, and that loop gives each client its own daemon thread. A client thread reads until
 * RelayHttp.parse yields a request or the 8192-byte buffer fills, then writes the bytes from
 * RelayHttp.respond. stop() closes the socket, and accept then throws, which ends the loop.
 */
package jp.cylevio.g2runhud.relay

import android.util.Log
import jp.cylevio.g2runhud.core.RelayHttp
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Even Hub アプリ向けの中継 HTTP サーバー。ポート [RelayHttp.PORT] で待ち受け、
 * 要求ごとに [snapshotJson] から JSON を作って返す。
 */
class RelayServer(private val snapshotJson: () -> String?) {
  @Volatile private var server: ServerSocket? = null

  /** 起動済みなら何もしない。 */
  @Synchronized
  fun start() {
    // A second start() while running is a no-op, so there is never more than one listening socket.
    if (server != null) return
    val socket =
        try {
          ServerSocket().apply {
            // reuseAddress lets start() bind the port again soon after stop() has closed it.
            reuseAddress = true
            bind(InetSocketAddress(RelayHttp.PORT))
          }
        } catch (e: IOException) {
          Log.w(TAG, "待ち受けに失敗: ${e.message}")
          // If the bind fails, server stays null, so a later start() tries again.
          return
        }
    server = socket
    Thread({ acceptLoop(socket) }, "relay").apply { isDaemon = true }.start()
  }

  @Synchronized
  fun stop() {
    server?.close()
    server = null
  }

  private fun acceptLoop(socket: ServerSocket) {
    while (!socket.isClosed) {
      val client =
          try {
            socket.accept()
          } catch (_: IOException) {
            return
          }
      Thread({ serve(client) }, "relay-client").apply { isDaemon = true }.start()
    }
  }

  private fun serve(client: Socket) {
    client.use {
      try {
        // With a 5 s read timeout, a silent client makes read throw SocketTimeoutException. That
        // is an IOException, so the catch below logs it and the socket is closed.
        it.soTimeout = 5000
        val input = it.getInputStream()
        val buffer = ByteArray(8192)
        var length = 0
        var request: RelayHttp.Request? = null
        // After every read, the bytes gathered so far are parsed again. A null result means the
        // request is not complete yet. The loop stops at end of stream or when the buffer is full.
        while (request == null && length < buffer.size) {
          val n = input.read(buffer, length, buffer.size - length)
          if (n < 0) break
          length += n
          request = RelayHttp.parse(buffer, length)
        }
        // With no complete request, nothing is written and client.use closes the connection.
        val req = request ?: return
        it.getOutputStream().apply {
          write(RelayHttp.respond(req, snapshotJson).bytes())
          flush()
        }
      } catch (e: IOException) {
        Log.w(TAG, "応答に失敗: ${e.message}")
      }
    }
  }

  companion object {
    private const val TAG = "Relay"
  }
}
