/*
 * Parses the request line of a minimal HTTP relay and builds its replies. parse extracts the
 * method and path from raw bytes, and respond routes them to a snapshot, health, 204 or 404
 * response. Response.bytes then serializes the result with CORS headers so a browser page can
 * fetch it.
 */
package jp.cylevio.g2runhud.core

/** 中継用の簡易 HTTP：リクエスト行の解析と応答の組み立て。 */
object RelayHttp {
    const val PORT = 8793

    data class Request(val method: String, val path: String)

    class Response(val status: String, val body: String?, val isRun: Boolean) {
        /** ステータス行・CORS ヘッダ・JSON 本文を HTTP/1.1 応答のバイト列にする。 */
        fun bytes(): ByteArray {
            val body = body?.toByteArray(Charsets.UTF_8)
            val sb = StringBuilder()
            sb.append("HTTP/1.1 $status\r\n")
            sb.append("Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET, OPTIONS\r\nAccess-Control-Allow-Headers: *\r\nAccess-Control-Allow-Private-Network: true\r\nAccess-Control-Max-Age: 600\r\nCache-Control: no-store\r\nConnection: close\r\n")
            if (body != null) {
                sb.append("Content-Type: application/json; charset=utf-8\r\n")
                sb.append("Content-Length: ${body.size}\r\n")
            } else {
                sb.append("Content-Length: 0\r\n")
            }
            sb.append("\r\n")
            // The headers are encoded as ISO-8859-1 and the body as UTF-8, so Content-Length
            // counts body bytes rather than characters.
            return sb.toString().toByteArray(Charsets.ISO_8859_1) + (body ?: byteArrayOf())
        }
    }

    fun parse(buffer: ByteArray, length: Int = buffer.size): Request? {
        val text = String(buffer, 0, length, Charsets.ISO_8859_1)
        val idx = text.indexOf("\r\n\r\n")
        // A null result means the buffer does not yet hold a complete header block ending in a
        // blank line.
        if (idx < 0) return null
        val first = text.substring(0, idx).substringBefore("\r\n")
        val parts = first.split(" ")
        val method = parts.getOrElse(0) { "" }
        // Query strings are dropped, so /run?x=1 routes the same as /run.
        val path = parts.getOrElse(1) { "/" }.substringBefore("?")
        return Request(method, path)
    }

    fun respond(req: Request, snapshotJson: () -> String?): Response {
        if (req.method == "OPTIONS") return Response("204 No Content", null, false)
        if (req.method == "GET" && (req.path == "/run" || req.path == "/")) return Response("200 OK", snapshotJson(), true)
        if (req.method == "GET" && req.path == "/health") return Response("200 OK", "{\"ok\":true}", false)
        return Response("404 Not Found", "{\"error\":\"not found\"}", false)
    }
}
