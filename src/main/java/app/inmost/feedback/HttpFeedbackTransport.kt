/*
 * Posts a JSON body to the primary endpoint and, only when that attempt ends in Unreachable,
 * repeats it once against the fallback address. Each attempt opens its own connection, writes the
 * UTF-8 bytes with a fixed length, then reads and drops the reply. A 2xx status becomes Sent, any
 * other status becomes Refused, and an I/O exception becomes Unreachable.
 */
package app.inmost.feedback

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/** The network half: POST `application/json` to the collector, then the mirror. */
class HttpFeedbackTransport(
    private val endpoint: String = "https://feedback.example/v1/feedback",
    private val fallback: String = "https://feedback-mirror.example/v1/feedback",
    private val timeoutMs: Int = TIMEOUT_MS,
) : FeedbackTransport {

    override fun send(body: String): FeedbackAnswer {
        val primary = post(endpoint, body)
        if (primary !is FeedbackAnswer.Unreachable) return primary
        // only a failure to REACH the door earns the mirror; a refusal is an answer
        return post(fallback, body)
    }

    private fun post(address: String, body: String): FeedbackAnswer {
        var connection: HttpURLConnection? = null
        try {
            // Encoded before setup so the fixed length below counts bytes, not characters; "é" is
            // one character but two bytes.
            val bytes = body.toByteArray(Charsets.UTF_8)
            connection = (URL(address).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                // With redirects off, a 3xx status is returned as Refused rather than followed to
                // another address.
                instanceFollowRedirects = false
                useCaches = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // a known length, not chunked
                setFixedLengthStreamingMode(bytes.size)
            }
            connection.outputStream.use { it.write(bytes) }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // read and discard the answer body
            stream?.use { it.readBytes() }

            return if (code in 200..299) FeedbackAnswer.Sent else FeedbackAnswer.Refused(code)
        } catch (e: SocketTimeoutException) {
            // Integer division: the default 20_000 ms reads "20 s", while 1_500 would read "1 s".
            return FeedbackAnswer.Unreachable("no answer in ${timeoutMs / 1000} s")
        } catch (e: IOException) {
            return FeedbackAnswer.Unreachable(e.javaClass.simpleName)
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        const val TIMEOUT_MS = 20_000
    }
}
