package app.inmost.update

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Проверяет, вышла ли новая сборка, и запоминает ответ.
 */
internal object UpdateCheck {

    private const val TIMEOUT_MS = 10_000
    private const val MAX_BYTES = 8 * 1024
    private const val TAG = "InmostUpdate"

    /**
     * Если с прошлой проверки прошло меньше суток, отвечает из [store] без сети.
     *
     * Иначе зовёт [fetch] (тело манифеста или null) и записывает результат с
     * временем [now]. Если манифест не получен или не разобран, остаётся прежняя
     * сборка.
     */
    fun refreshIfDue(
        store: UpdateStore,
        packageName: String,
        now: Long,
        fetch: () -> String?,
    ): PublishedBuild? {
        val cached = store.read()
        // A cached null build also counts, so within a day nothing is fetched even when no build
        // was found.
        if (cached != null && !cached.due(now)) return cached.build
        val body = fetch()
        val answer = body?.let { PublishedManifest.parse(it, packageName) }
        // The time is recorded even when the fetch or parse fails, so the next attempt waits a
        // full day.
        store.write(UpdateAnswer(checkedAt = now, build = answer ?: cached?.build))
        return answer ?: cached?.build
    }

    /**
     * GET [url]: тело ответа (не больше [MAX_BYTES] байт) или null, если код
     * ответа не 2xx или случилась IOException.
     */
    fun fetch(url: String): String? = try {
        val http = URL(url).openConnection() as HttpURLConnection
        http.requestMethod = "GET"
        http.connectTimeout = TIMEOUT_MS
        http.readTimeout = TIMEOUT_MS
        http.instanceFollowRedirects = true
        http.useCaches = false
        http.setRequestProperty("Accept", "application/json")
        try {
            val code = http.responseCode
            if (code !in 200..299) {
                null
            } else {
                http.inputStream.use { it.readAtMost(MAX_BYTES) }
            }
        } finally {
            // This runs after the body is read, and also on non-2xx codes.
            http.disconnect()
        }
    } catch (e: IOException) {
        // Only the exception class is logged, not its message.
        Log.i(TAG, "update check: ${e.javaClass.simpleName}")
        null
    }

    private fun InputStream.readAtMost(limit: Int): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        // Reading stops once limit bytes are kept, so parse sees at most 8192 bytes.
        while (out.size() < limit) {
            val n = read(buf)
            if (n <= 0) break
            // With 8000 bytes kept and n = 4096, only 192 bytes are written.
            out.write(buf, 0, minOf(n, limit - out.size()))
        }
        return out.toString("UTF-8")
    }
}
