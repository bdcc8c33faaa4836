package app.inmost.feedback

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant

/**
 * The on-device diagnostic log: one small append-only file of timestamped lines.
 *
 * The file rolls over at [MAX_BYTES], keeping the newest [KEEP_BYTES] as whole lines.
 */
class Diagnostics(private val file: File) {

    /**
     * Append one already-formatted line, timestamped. Returns false when the file could not be written.
     * One write at a time, so a line appended while the file rolls over is not lost.
     */
    @Synchronized
    fun write(line: String): Boolean = try {
        file.parentFile?.mkdirs()
        file.appendText("${Instant.now()}  $line\n")
        roll()
        true
    } catch (e: IOException) {
        false
    }

    /**
     * The newest [budget] bytes of the record, whole lines only.
     */
    fun tail(budget: Int = FeedbackWire.LOG_BUDGET): String {
        if (!file.isFile) return ""
        val length = file.length()
        if (length == 0L) return ""
        // With budget 64,000 and a 10,000-byte file, start is 10,000 and the whole file is
        // returned.
        val start = minOf(budget.toLong(), length)
        val text = String(readLast(start.toInt()))
        // A partial leading line is noise; a whole tail carries its own first line intact.
        return if (start == length) text else text.substringAfter('\n', "")
    }

    /**
     * Records an uncaught crash and its top stack frames, then hands it on to the previous handler.
     */
    fun watchCrashes() {
        val fallback = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, cause ->
            write("crash on ${thread.name}: ${cause.javaClass.name}")
            cause.stackTrace.take(FRAMES).forEach { write("  at $it") }
            // Handing on to the earlier handler keeps the platform's own crash handling once the
            // lines are recorded.
            fallback?.uncaughtException(thread, cause)
        }
    }

    private fun roll() {
        // Each write checks the size, so the file drops from just over 256,000 bytes to at most
        // 128,000.
        if (file.length() <= MAX_BYTES) return
        // Keep whole lines: cut the kept tail at its first newline rather than mid-record.
        val keep = String(readLast(KEEP_BYTES)).substringAfter('\n', "")
        file.writeText(keep)
    }

    private fun readLast(bytes: Int): ByteArray {
        val out = ByteArray(bytes)
        RandomAccessFile(file, "r").use {
            // Callers keep bytes no larger than the file length. roll only runs past MAX_BYTES,
            // which exceeds KEEP_BYTES, and tail clamps to the length, so the seek offset never
            // goes negative.
            it.seek(file.length() - bytes)
            it.readFully(out)
        }
        return out
    }

    companion object {
        const val FILE_NAME = "inmost.log"

        /** Size past which the file rolls over. */
        const val MAX_BYTES = 256_000
        const val KEEP_BYTES = 128_000

        /** Stack frames recorded per crash. */
        private const val FRAMES = 12

        @Volatile
        private var shared: Diagnostics? = null

        /** The one log object per process. */
        fun of(context: Context): Diagnostics = shared ?: synchronized(this) {
            // The second check inside the lock stops two threads from building two objects. The
            // application context keeps no Activity alive.
            shared ?: Diagnostics(File(context.applicationContext.filesDir, FILE_NAME)).also { shared = it }
        }
    }
}
