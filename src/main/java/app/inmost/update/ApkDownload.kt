package app.inmost.update

import app.inmost.engines.ModelCheck

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Скачивание APK.
 *
 * Байты сначала пишутся во временный файл с суффиксом [PART]; только если он не
 * пустой и его sha256 совпал с опубликованным, файл переименовывается в target.
 */
internal object ApkDownload {

    private const val CONNECT_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 60_000
    private const val PART = ".part"

    /**
     * @param target куда класть готовый APK ([ApkCache.file]).
     * @param open открывает поток по URL; по умолчанию HTTP GET.
     */
    fun to(
        build: PublishedBuild,
        target: File,
        open: (String) -> InputStream = ::httpGet,
    ): ApkOutcome {
        val part = File(target.parentFile, target.name + PART)
        // Остатки прошлой загрузки.
        target.delete()
        // Both files are removed first, so a failed run never leaves an older APK at target.
        part.delete()
        target.parentFile?.mkdirs()
        return try {
            open(build.apkUrl).use { input ->
                part.outputStream().use { out ->
                    input.copyTo(out)
                }
            }
            when {
                // An empty file is reported as Failed before hashing, not as WrongHash.
                part.length() == 0L -> ApkOutcome.Failed
                !verified(part, build.sha256) -> ApkOutcome.WrongHash
                // renameTo returns false rather than throwing. The finally below still removes the
                // part file.
                !part.renameTo(target) -> ApkOutcome.Failed
                else -> ApkOutcome.Ready(target)
            }
        } catch (e: IOException) {
            ApkOutcome.Failed
        } finally {
            // This runs on every outcome. After a successful rename the part file is already gone.
            part.delete()
        }
    }

    /** Файл существует, не пустой и его sha256 совпадает с ожидаемым. */
    fun verified(file: File, sha256: String): Boolean =
        file.isFile && file.length() > 0 && ModelCheck.sha256(file) == sha256

    private fun httpGet(url: String): InputStream {
        val http = URL(url).openConnection() as HttpURLConnection
        http.requestMethod = "GET"
        http.connectTimeout = CONNECT_TIMEOUT_MS
        http.readTimeout = READ_TIMEOUT_MS
        http.instanceFollowRedirects = true
        http.useCaches = false
        val code = http.responseCode
        // A non-2xx code becomes an IOException, which to reports as Failed.
        if (code !in 200..299) {
            http.disconnect()
            throw IOException("HTTP $code")
        }
        return http.inputStream
    }
}
