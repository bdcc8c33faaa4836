package app.inmost.accounts

import java.io.Closeable
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * A sign-in that is waiting on a phone.
 *
 * It can be closed before anyone has signed in: [close] wakes [await].
 *
 * The session arrives in a request body, never in an address bar, and only a
 * handback carrying the same [state] is let in.
 */
class GoogleAttempt internal constructor(
    private val socket: ServerSocket,
    val state: String,
) : Closeable {

    val port: Int get() = socket.localPort
    val host: String get() = socket.inetAddress.hostAddress

    @Volatile private var ended = false

    /**
     * Waits for the browser to come back.
     *
     * Blocks this thread, so it has to be called from one. Returns the handback,
     * or null if [close] ran first or nothing arrived before [patienceMs] ran out.
     *
     * [requestMs] is how long a request may take from start to finish, including
     * reaching us, and it is spent once rather than handed back for every byte read.
     */
    fun await(patienceMs: Long = SignInFlow.PATIENCE_MS, requestMs: Int = GoogleSignIn.REQUEST_MS): Handback? {
        val waitUntil = System.currentTimeMillis() + patienceMs
        while (!ended) {
            val left = waitUntil - System.currentTimeMillis()
            if (left <= 0) return null
            socket.soTimeout = left.toInt()

            val request = try {
                socket.accept()
            } catch (e: IOException) {
                return null // close() ended the wait; or the socket is simply broken, the same answer.
            }
            request.use {
                serve(it, requestMs)?.let { answer -> return answer }
            }
        }
        return null
    }

    override fun close() {
        ended = true
        socket.close()
    }

    /** Answers one request and returns the handback if it delivered one. */
    private fun serve(request: Socket, requestMs: Int): Handback? {
        val parsed = read(request, requestMs) ?: return null

        when {
            parsed.method == "GET" && parsed.path == GoogleSignIn.LANDING -> {
                answer(request, 200, "text/html; charset=utf-8", landingPage())
                return null
            }

            parsed.method == "POST" && parsed.path == GoogleSignIn.CLAIM -> {
                // The fragment crosses as a body, never as part of an address.
                val taken = Handback.read("#" + parsed.body)
                if (!sameState(taken.state)) {
                    // A handback for some other attempt: never let it in.
                    answer(request, 400, "text/plain; charset=utf-8", GoogleSignIn.WRONG_STATE)
                    return null
                }
                answer(
                    request, 200, "text/plain; charset=utf-8",
                    if (taken.isSession) GoogleSignIn.SIGNING_IN
                    else taken.sentence(Way.Google),
                )
                return taken
            }

            else -> {
                // A favicon, a scanner, a tab left over from an earlier attempt.
                answer(request, 404, "text/plain; charset=utf-8", GoogleSignIn.NOTHING_HERE)
                return null
            }
        }
    }

    private fun sameState(claimed: String?): Boolean {
        // Compared in constant time.
        return claimed != null && MessageDigest.isEqual(
            state.toByteArray(Charsets.UTF_8),
            claimed.toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * Reads one request. Everything in it is bounded: the beginning by
     * [HEAD_LIMIT], the whole of it by one reading of the clock that both
     * that loop and each socket read are held to.
     */
    private fun read(request: Socket, requestMs: Int): Request? {
        try {
            val input = request.getInputStream()
            val stops = System.currentTimeMillis() + requestMs

            fun within(): Boolean {
                val ms = stops - System.currentTimeMillis()
                if (ms <= 0) return false
                request.soTimeout = ms.toInt()
                return true
            }

            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                if (head.length >= HEAD_LIMIT || !within()) return null
                val b = input.read()
                if (b < 0) break
                head.append(b.toChar())
            }
            if (!head.endsWith("\r\n\r\n")) return null

            val lines = head.split("\r\n")
            val requestLine = lines.first().split(' ')
            if (requestLine.size < 2) return null

            // The last Content-Length header counts; one that is not a number counts as none.
            var length = 0L
            for (line in lines) {
                if (line.startsWith("Content-Length:", ignoreCase = true)) {
                    length = line.substring("Content-Length:".length).trim().toLongOrNull() ?: 0L
                }
            }
            if (length !in 0..GoogleSignIn.MAX_CLAIM_BYTES) return null

            val size = length.toInt()
            val body = ByteArray(size)
            var filled = 0
            while (filled < size) {
                if (!within()) return null
                val more = input.read(body, filled, size - filled)
                if (more < 0) break
                filled += more
            }

            return Request(
                method = requestLine[0].uppercase(),
                path = pathOf(requestLine[1]),
                body = String(body, 0, filled, Charsets.UTF_8),
            )
        } catch (_: IOException) {
            return null
        }
    }

    /** The path with any query or fragment on it taken off. */
    private fun pathOf(target: String): String {
        val queryAt = target.indexOfFirst { it == '?' || it == '#' }
        return if (queryAt < 0) target else target.substring(0, queryAt)
    }

    private fun answer(request: Socket, status: Int, type: String, body: String) {
        try {
            val bytes = body.toByteArray(Charsets.UTF_8)
            val head = buildString {
                append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n")
                append("Content-Type: ").append(type).append("\r\n")
                append("Content-Length: ").append(bytes.size).append("\r\n")
                append("Cache-Control: no-store\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }
            request.getOutputStream().apply {
                write(head.toByteArray(Charsets.US_ASCII))
                write(bytes)
                flush()
            }
        } catch (_: IOException) {
            // The caller has gone away. Not something to report.
        }
    }

    private fun reason(status: Int) = when (status) {
        200 -> ""
        400 -> "Bad Request"
        404 -> "Not Found"
        else -> "Error"
    }

    private fun landingPage(): String = """
        <!doctype html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1"><title>Inmost</title>
        <style>body{font:16px/1.5 sans-serif;margin:3rem auto;max-width:34rem;color:#202124;padding:0 1rem}</style>
        </head><body><p id="line">Finishing sign-in...</p>
        <script>
        (async () => {
          const line = document.getElementById('line');
          const fragment = location.hash.startsWith('#') ? location.hash.slice(1) : location.hash;
          history.replaceState(null, '', location.pathname);
          if (!fragment) { line.textContent = 'Nothing arrived with this page. Start the sign-in again.'; return; }
          try {
            const answer = await fetch('${GoogleSignIn.CLAIM}', { method: 'POST', body: fragment });
            line.textContent = await answer.text();
          } catch (error) {
            line.textContent = 'This phone did not take the sign-in. Start it again.';
          }
        })();
        </script></body></html>
    """.trimIndent()

    private class Request(val method: String, val path: String, val body: String)

    private companion object {
        const val HEAD_LIMIT = 8192
    }
}
