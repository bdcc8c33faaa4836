package app.inmost.cloud

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Inmost Cloud over one hand-rolled HTTPS call per request: dictation,
 * rewrite and usage all go to [baseUrl], which defaults to [DEFAULT_BASE_URL].
 * The connect timeout equals the read timeout, and every request runs on its
 * own worker thread under an outer deadline.
 */
class CloudClient(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val log: (String) -> Unit = { message -> Log.i(TAG, message) },
) {

    /** A finished answer, or the [CloudFailure] that ends it. */
    sealed interface Answer<out T> {
        data class Ok<T>(val value: T) : Answer<T>
        data class Failed(val failure: CloudFailure) : Answer<Nothing>
    }

    /** One dictation. [Answer.Ok] carries the trimmed transcript; an empty one
     *  is [CloudFailure.HEARD_NOTHING]. */
    fun transcribe(
        audio: ByteArray,
        dictionary: List<String>,
        credential: CloudCredential,
        timeoutMs: Int,
    ): Answer<String> {
        // A random boundary, so the WAV bytes are unlikely to contain the delimiter.
        val boundary = "inmost-${UUID.randomUUID()}"
        val answer = send(
            method = CloudContract.Stt.method,
            path = CloudContract.Stt.path,
            contentType = "multipart/form-data; boundary=$boundary",
            body = multipartBody(boundary, definition(dictionary), audio),
            credential = credential,
            timeoutMs = timeoutMs,
            label = "stt",
        )
        val (status, body) = when (answer) {
            is Answer.Failed -> return answer
            is Answer.Ok -> answer.value
        }
        // A non-2xx body is discarded; only the status decides the failure.
        if (status !in 200..299) return Answer.Failed(CloudFailure.of(status))
        val text = body.stringField("text")?.trim().orEmpty()
        if (text.isEmpty()) return Answer.Failed(CloudFailure.HEARD_NOTHING)
        return Answer.Ok(text)
    }

    /** One rewrite: the finished text and the model that wrote it.
     *  Empty or over-long input is [CloudFailure.REFUSED] without a request;
     *  a 2xx with no text is [CloudFailure.HEARD_NOTHING]. */
    fun rewrite(
        text: String,
        dictionary: List<String>,
        credential: CloudCredential,
        timeoutMs: Int,
    ): Answer<Rewritten> {
        val source = text.trim()
        // Length counts UTF-16 chars of the trimmed text, so 8000 is the most allowed and 8001 is
        // refused.
        if (source.isEmpty() || source.length > CloudContract.Rewrite.maxTextChars) return Answer.Failed(CloudFailure.REFUSED)
        val body = JSONObject()
            .put("text", source)
            .put("dictionary", JSONArray(dictionary.take(CloudContract.Rewrite.maxDictionaryWords)))
            .put("max_tokens", 120)
            .toString().toByteArray(Charsets.UTF_8)
        val answer = send(CloudContract.Rewrite.method, CloudContract.Rewrite.path, "application/json", body, credential, timeoutMs, "rewrite")
        val (status, payload) = when (answer) {
            is Answer.Failed -> return answer
            is Answer.Ok -> answer.value
        }
        if (status !in 200..299) return Answer.Failed(CloudFailure.of(status))
        val rewritten = payload.stringField("text")?.trim().orEmpty()
        if (rewritten.isEmpty()) return Answer.Failed(CloudFailure.HEARD_NOTHING)
        return Answer.Ok(Rewritten(rewritten, payload.stringField("model")))
    }

    /** The spend meter for the current month. A 2xx whose body carries no
     *  meter is [CloudFailure.REFUSED], not a zero-usage default. */
    fun usage(credential: CloudCredential, timeoutMs: Int = USAGE_TIMEOUT_MS): Answer<Usage> {
        val answer = send(CloudContract.Usage.method, CloudContract.Usage.path, null, null, credential, timeoutMs, "usage")
        val (status, body) = when (answer) {
            is Answer.Failed -> return answer
            is Answer.Ok -> answer.value
        }
        if (status !in 200..299) return Answer.Failed(CloudFailure.of(status))
        val month = body.stringField("month")
        val used = body.doubleField("used_seconds")
        val limit = body.doubleField("limit_seconds")
        if (month == null || used == null || limit == null) {
            log("cloud usage answered $status without a meter")
            return Answer.Failed(CloudFailure.REFUSED)
        }
        // Only the bonus may be absent; it then counts as 0 rather than failing the meter.
        return Answer.Ok(Usage(month, used, limit, body.doubleField("bonus_remaining") ?: 0.0))
    }

    data class Rewritten(val text: String, val model: String?)

    /**
     * @property usedSeconds audio spent this month, in seconds.
     * @property limitSeconds the monthly allowance, in seconds.
     * @property bonusRemaining bonus seconds not yet used.
     */
    data class Usage(
        val month: String,
        val usedSeconds: Double,
        val limitSeconds: Double,
        val bonusRemaining: Double = 0.0,
    )

    /**
     * One request on a daemon worker thread under a hard outer deadline of
     * [timeoutMs]. Whatever the outcome, the connection is disconnected and the
     * worker shut down, so the caller can only ever move on.
     */
    private fun send(
        method: String,
        path: String,
        contentType: String?,
        body: ByteArray?,
        credential: CloudCredential,
        timeoutMs: Int,
        label: String,
    ): Answer<Pair<Int, String>> {
        val started = System.currentTimeMillis()
        val connection = AtomicReference<HttpURLConnection?>(null)
        val expired = AtomicBoolean(false)
        /**
         * A fresh single-thread executor per request, so one hung request never queues behind
         * another.
         */
        val worker = Executors.newSingleThreadExecutor { task ->
            Thread(task, "inmost-cloud").apply { isDaemon = true }
        }
        try {
            return worker.submit(Callable {
                exchange(method, path, contentType, body, credential, timeoutMs, label,
                    connection, expired) { note -> sendNote(credential, note) }
            }).get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Set before the finally block disconnects, so the IOException that abort raises on
            // the worker is not logged a second time.
            expired.set(true) // the worker stays quiet about the abort that follows
            sendNote(credential, "cloud $label timed out after ${System.currentTimeMillis() - started} ms")
            return Answer.Failed(CloudFailure.TIMEOUT)
        } catch (error: ExecutionException) {
            // A socket timeout that escapes the worker is still the deadline.
            if (error.cause is SocketTimeoutException) {
                sendNote(credential, "cloud $label timed out after ${System.currentTimeMillis() - started} ms")
                return Answer.Failed(CloudFailure.TIMEOUT)
            }
            sendNote(credential, "cloud $label unreachable: ${error.cause?.javaClass?.simpleName}")
            return Answer.Failed(CloudFailure.UNREACHABLE)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller still sees it after this returns.
            Thread.currentThread().interrupt()
            sendNote(credential, "cloud $label interrupted after ${System.currentTimeMillis() - started} ms")
            return Answer.Failed(CloudFailure.TIMEOUT)
        } finally {
            // Runs on every path, including the TimeoutException one, where it is what unblocks
            // the worker still stuck in I/O.
            connection.get()?.disconnect() // release the socket; idempotent alongside the worker's own close
            // Interrupts a worker that is still running; it is a daemon thread, so it never keeps
            // the process alive.
            worker.shutdownNow()
        }
    }

    /** Transport progress from [send], redacted. */
    private fun sendNote(credential: CloudCredential, message: String) {
        log(redact(credential = credential, message = message))
    }

    private fun exchange(
        method: String,
        path: String,
        contentType: String?,
        body: ByteArray?,
        credential: CloudCredential,
        timeoutMs: Int,
        label: String,
        connection: AtomicReference<HttpURLConnection?>,
        expired: AtomicBoolean,
        note: (String) -> Unit,
    ): Answer<Pair<Int, String>> {
        val started = System.currentTimeMillis()
        return try {
            val url = URL(baseUrl.trimEnd('/') + path)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connect and read timeout agree with the outer deadline.
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                // A 3xx comes back as its own status and fails the caller's 2xx check instead of
                // being followed.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                // Exactly one credential header is sent, chosen by the credential's kind.
                when (credential) {
                    is CloudCredential.Session -> setRequestProperty(SESSION_HEADER, credential.secret)
                    is CloudCredential.Install -> setRequestProperty(INSTALL_HEADER, credential.secret)
                }
                if (contentType != null) setRequestProperty("Content-Type", contentType)
                if (body != null) {
                    doOutput = true
                    // Exact length up front so the body is streamed, not buffered.
                    setFixedLengthStreamingMode(body.size)
                }
            }
            // Published before any bytes are written, so a deadline in send can disconnect a write
            // or read that is still blocked.
            connection.set(conn)
            if (body != null) {
                conn.outputStream.use { it.write(body) }
            }
            // Reading the status sends the request when there was no body to write.
            val status = conn.responseCode
            // errorStream can be null on a non-2xx; the result is then an empty body, not an
            // exception.
            val answer = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            note("cloud $label $status in ${System.currentTimeMillis() - started} ms")
            Answer.Ok(status to answer)
        } catch (_: SocketTimeoutException) {
            // Once send() has passed its deadline it has already reported.
            if (!expired.get()) {
                note("cloud $label timed out after ${System.currentTimeMillis() - started} ms")
            }
            Answer.Failed(CloudFailure.TIMEOUT)
        } catch (error: IOException) {
            if (!expired.get()) {
                note("cloud $label unreachable: ${error.javaClass.simpleName}")
            }
            Answer.Failed(CloudFailure.UNREACHABLE)
        }
    }

    /**
     * The `definition` JSON part: the engine, plus at most 40 [dictionary]
     * terms when there are any.
     */
    private fun definition(dictionary: List<String>): String {
        val json = JSONObject().put("engine", CloudContract.Stt.engine)
        val terms = dictionary.take(40)
        if (terms.isNotEmpty()) json.put("dictionary", JSONArray(terms))
        return json.toString()
    }

    /**
     * Two form parts, by hand:
     *
     *  * `definition` — the JSON from [definition].
     *  * `audio` — the WAV bytes, under a fixed filename.
     */
    private fun multipartBody(boundary: String, definition: String, audio: ByteArray): ByteArray {
        // 512 bytes of headroom for part headers and the definition; the stream grows if that is
        // exceeded.
        val body = ByteArrayOutputStream(audio.size + 512)
        body.write("--$boundary\r\n".toByteArray())
        body.write("Content-Disposition: form-data; name=\"definition\"\r\n\r\n".toByteArray())
        body.write("$definition\r\n".toByteArray())
        body.write("--$boundary\r\n".toByteArray())
        body.write("Content-Disposition: form-data; name=\"audio\"; filename=\"audio.wav\"\r\n".toByteArray())
        body.write("Content-Type: audio/wav\r\n\r\n".toByteArray())
        body.write(audio)
        // The leading CRLF belongs to the closing delimiter, not to the audio; the trailing "--"
        // ends the form.
        body.write("\r\n--$boundary--\r\n".toByteArray())
        return body.toByteArray()
    }

    /** Replaces the credential's secret in a log line, so it never reaches logcat. */
    private fun redact(credential: CloudCredential, message: String): String {
        // An empty secret has nothing to hide, so the message is left as it is.
        if (credential.secret.isEmpty()) return message
        return message.replace(credential.secret, REDACTED)
    }

    /** The non-empty string under [name] in a JSON object, or null. */
    private fun String.stringField(name: String): String? = try {
        (JSONObject(this).opt(name) as? String)?.takeIf(String::isNotEmpty)
    } catch (_: JSONException) {
        null
    }

    private fun String.doubleField(name: String): Double? = try {
        // getDouble also accepts a numeric string; any other value throws and becomes null.
        JSONObject(this).takeIf { it.has(name) }?.getDouble(name)
    } catch (_: JSONException) {
        null
    }

    companion object {
        private const val TAG = "InmostCloud"

        /** The default endpoint for dictation, rewrite and usage. */
        const val DEFAULT_BASE_URL = "https://api.dictation.example"

        /** Default deadline for [usage]. */
        const val USAGE_TIMEOUT_MS = 20_000

        const val SESSION_HEADER = "X-Inmost-Account"
        const val INSTALL_HEADER = "X-Inmost-Install"

        const val REDACTED = "[key]"

        /** How long one dictation may be awaited, by its length: ×4 seconds,
         *  floored at 20 s, capped at 120 s. */
        fun patienceMs(audioSeconds: Double): Int =
            (min(120.0, max(20.0, audioSeconds * 4.0)) * 1000.0).toInt()
    }
}
