/*
 * Stands in for huggingface.co, where the app fetches model files, and for updates.example, where
 * it finds its update manifest and APK: it serves the files a test hands it.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

/**
 * Answers GET <path> with the file at [root]/<path> (for example
 * csukuangfj/sherpa-onnx-whisper-tiny.en/resolve/main/tiny.en-tokens.txt), and 404 when there is none.
 * Register it with `StandIn.host("huggingface.co", ModelHost(dir))`.
 */
class ModelHost(private val root: File) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path.trimStart('/'))
        if (exchange.requestMethod != "GET" || !file.isFile) {
            return exchange.reply(404, null)
        }
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        // A length of 0 would mean chunked to HttpServer; -1 is an empty body.
        exchange.sendResponseHeaders(200, file.length().takeIf { it > 0 } ?: -1)
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }
}
