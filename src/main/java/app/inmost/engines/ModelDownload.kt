package app.inmost.engines

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Everything between tapping install and a directory we may load from.
 *
 * Every file is checked against its pinned size and hash before it is put in
 * place. A partial file is never resumed into: any leftover `.part` is deleted
 * and fetched again from the start.
 *
 * `onProgress` fires as 0..1 of the whole set; download errors come back as
 * [DownloadOutcome.Failed] text rather than throwing.
 *
 * Streams, logging and cancellation are injectable, so the install-time
 * state machine runs without a network.
 */
class ModelDownload(
    private val store: ModelStore,
    private val open: (String) -> InputStream = ::httpGet,
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    private val canceled: () -> Boolean = { false },
) {
    fun download(
        model: ModelSet,
        onProgress: (Float) -> Unit = {},
    ): DownloadOutcome {
        if (model.source == null || model.cloud || model.files.isEmpty()) {
            return DownloadOutcome.Failed("This model has no download.")
        }

        val total = model.bytes
        // Refuse before filling the disk rather than half way through. A reading of 0 means the free space is
        // unknown, so it does not block the install. 10% headroom on top of the set's size.
        val needed = total + total / 10
        val freeSpace = store.root.usableSpace
        // Example: a 2,000,000,000-byte set needs 2,200,000,000 free, and any nonzero reading
        // below that refuses. total / 10 is integer division, so the headroom rounds down.
        if (freeSpace in 1..<needed) {
            return DownloadOutcome.Failed("This phone needs about ${Models.sizeLabel(needed)} free for that model.")
        }

        val dir = store.dir(model).apply { mkdirs() }
        // Clear leftovers a killed app stranded, so a model never loads beside a stale .part.
        store.sweepParts()

        var done = 0L
        for (file in model.files) {
            // Cancelled between files: the next attempt will resume from what is already verified on disk.
            if (canceled()) return DownloadOutcome.Failed(CANCELED)
            val target = File(dir, file.name)
            // Already present AND verified: not fetched again.
            if (ModelCheck.verify(target, file) == ModelCheck.Verdict.VERIFIED) {
                // Counted as if downloaded, so progress starts where the verified files leave off.
                done += file.bytes
                onProgress(done.toFloat() / total)
                continue
            }
            // A leftover .part is never resumed into; the file is fetched fresh.
            val part = File(dir, file.name + ModelStore.PART).apply { delete() }

            val completed =
                try {
                    // This return leaves download itself before any stream is opened.
                    open(model.fileUrl(file) ?: return DownloadOutcome.Failed("This model has no download.")).use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                            while (true) {
                                val read = input.read(buffer)
                                // read returns -1 at end of stream.
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                // Bytes of a file that later fails still count here. Every failure
                                // path returns, so that count is never reused.
                                done += read
                                // Coerced because a file longer than its pin pushes done past
                                // total while it streams, before the size check below catches it.
                                onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                                // Cancelled mid-file: drop the partial exactly like any other interruption.
                                if (canceled()) {
                                    part.delete()
                                    // use still closes both streams on this early return.
                                    return DownloadOutcome.Failed(CANCELED)
                                }
                            }
                        }
                    }
                    true
                } catch (e: IOException) {
                    log("download stopped at ${file.name}: ${e.javaClass.simpleName}")
                    false
                }

            if (!completed) {
                part.delete()
                // Offer to resume: files already verified stay on disk.
                return DownloadOutcome.Failed(STOPPED, network = true)
            }

            when (ModelCheck.verify(part, file)) {
                ModelCheck.Verdict.VERIFIED -> {
                    // Removing the old target first means the rename does not rely on the platform
                    // replacing an existing file. If the rename then fails, nothing sits at
                    // target.
                    target.delete()
                    if (!part.renameTo(target)) {
                        part.delete()
                        return DownloadOutcome.Failed("The file could not be put in place. Nothing was switched.")
                    }
                }
                ModelCheck.Verdict.WRONG_HASH -> {
                    part.delete()
                    log("${model.id}: ${file.name} arrived with the wrong bytes, so the pin is stale")
                    return DownloadOutcome.Failed(CHANGED, changed = true)
                }
                ModelCheck.Verdict.WRONG_SIZE, ModelCheck.Verdict.MISSING -> {
                    // Shorter than pinned is a connection that died: bytes already verified stay, resume picks up here.
                    val truncated = part.length() < file.bytes
                    part.delete()
                    if (truncated) {
                        return DownloadOutcome.Failed(STOPPED, network = true)
                    }
                    // Longer cannot be recovered by continuing.
                    log("${model.id}: ${file.name} arrived longer than pinned, so the pin is stale")
                    return DownloadOutcome.Failed(CHANGED, changed = true)
                }
            }
        }

        // Only now is the set complete, and only now is it a candidate to load.
        store.markVerified(model)
        log("${model.id} verified, ${Models.sizeLabel(total)} on disk")
        onProgress(1f)
        return DownloadOutcome.Ready(dir)
    }

    companion object {
        private const val TAG = "InmostInstall"
        const val CHANGED =
            "Inmost can't install this model: it changed after this version was built."
        /** A stopped connection: a second try may succeed, so the message offers Resume. */
        const val STOPPED = "The download stopped before it finished. Check the connection, then try again."
        /** The user backed out; distinct from a dead connection. */
        const val CANCELED = "The download was stopped."

        /**
         * The default transport: a plain GET that follows redirects and skips caches. Anything outside 2xx is
         * an [IOException].
         */
        fun httpGet(url: String): InputStream {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Twenty seconds to connect. The read timeout below covers stalls after that.
            connection.connectTimeout = 20_000
            // Generous, but finite: a dead connection has to produce an error rather than an install that never ends.
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            // Reading the response code sends the request. A failed connect throws IOException
            // here.
            val code = connection.responseCode
            if (code !in 200..299) {
                connection.disconnect()
                throw IOException("HTTP $code")
            }
            return connection.inputStream
        }
    }
}
