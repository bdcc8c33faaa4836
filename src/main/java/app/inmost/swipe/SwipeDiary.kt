package app.inmost.swipe

import app.inmost.settings.AppPrefs
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Appends swipe records to a rotating JSONL diary and fills in the label
 * of the newest line in place.
 */
class SwipeDiary(
    private val dir: File,
    private val prefs: AppPrefs,
    private val maxLines: Int = MAX_LINES,
) : SwipeLabels {

    /** The newest line, still waiting for its label. */
    private class Unjudged(
        val file: File,
        val offset: Long,
        val bytes: Int,
        val record: SwipeRecord,
        val before: String,
    )

    /**
     * Guards file, lines and unjudged.
     */
    private val lock = Any()

    /** Active diary file and its line count, counted once on first open. */
    private var file: File? = null
    private var lines = 0

    private var unjudged: Unjudged? = null

    /** Whether the diary setting is on. */
    val recording: Boolean
        get() = prefs.swipeDiary

    fun swiped(
        record: SwipeRecord,
        before: String = "",
    ) {
        // Checked outside the lock. While off, nothing is written and a waiting line keeps no
        // label.
        if (!recording) return
        synchronized(lock) {
            // A new swipe implicitly keeps the one still waiting for a label.
            unjudged?.let { close(it, KEPT, null) }
            val target = open()
            // Rotates before writing, so the new line starts the fresh file. The previous old file
            // is replaced.
            if (lines >= maxLines) rotate(target)

            // This offset is taken before appending, so close can later rewrite exactly this line.
            val start = target.length()
            val text = line(record, before, null, null, 0)
            val data = text.toByteArray()
            // A line is counted and remembered only if the append succeeded.
            if (write(target, data)) {
                lines += 1
                unjudged = Unjudged(target, start, data.size, record, before)
            }
        }
    }

    override fun kept() = resolve(KEPT, null)

    override fun deleted() = resolve(DELETED, null)

    override fun changed(to: String) = resolve(CHANGED, to)

    private fun resolve(
        label: String,
        to: String?,
    ) {
        synchronized(lock) {
            unjudged?.let { close(it, label, to) }
        }
    }

    /**
     * Rewrites the waiting line with its label, as long as it is still the
     * last line of its file.
     */
    private fun close(
        entry: Unjudged,
        label: String,
        to: String?,
    ) {
        // The entry may already have been resolved or cleared by rotation.
        if (unjudged !== entry) return
        unjudged = null

        val replacement = line(entry.record, entry.before, label, to, System.currentTimeMillis())
            .toByteArray()
        try {
            RandomAccessFile(entry.file, "rw").use { store ->
                // Refuse to touch anything that is no longer the line we wrote.
                if (store.length() != entry.offset + entry.bytes) return
                store.seek(entry.offset)
                store.write(replacement)
                // Trims leftover bytes when the labelled line is shorter than the old one.
                store.setLength(entry.offset + replacement.size)
            }
        } catch (e: IOException) {
        }
    }

    private fun open(): File {
        // The line count is read from disk only on first open.
        file?.let { return it }
        dir.mkdirs()
        return File(dir, FILE).also {
            lines = count(it)
            file = it
        }
    }

    /**
     * For example, "a\n\nb" counts 2, because the blank line is skipped.
     */
    private fun count(target: File): Int {
        if (!target.isFile) return 0
        return try {
            // Counts non-empty lines, including an unterminated last line.
            var count = 0
            var trailing = true
            target.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    for (index in 0 until read) {
                        if (buffer[index] == NEWLINE.toByte()) {
                            if (!trailing) count += 1
                            trailing = true
                        } else {
                            trailing = false
                        }
                    }
                }
            }
            if (trailing) count else count + 1
        } catch (e: IOException) {
            0
        }
    }

    private fun rotate(target: File) {
        // A line still waiting in the renamed file never gets its label.
        unjudged = null
        File(dir, OLD).delete()
        // If the rename fails, lines is not reset, so rotation is tried again on the next swipe.
        if (!target.renameTo(File(dir, OLD))) return
        lines = 0
    }

    private fun write(
        target: File,
        data: ByteArray,
    ): Boolean = try {
        target.appendBytes(data)
        true
    } catch (e: IOException) {
        false
    }

    private fun line(
        record: SwipeRecord,
        before: String,
        label: String?,
        to: String?,
        at: Long,
    ): String {
        val stripped = SwipeCapture.withoutText(record)
        // For secret records the before text is blanked like the other text.
        val recorded = if (stripped.secret) "" else before
        // Strips encode's closing brace so the diary fields can follow.
        val body = SwipeCapture.encode(stripped).dropLast(1)
        return buildString {
            append(body)
            append(",\"word\":").append(SwipeCapture.quoted(stripped.typed.trim()))
            append(",\"before\":").append(SwipeCapture.quoted(recorded))
            append(",\"label\":").append(label?.let(SwipeCapture::quoted) ?: "null")
            append(",\"to\":").append(to?.let(SwipeCapture::quoted) ?: "null")
            // 0 until labelled, then the time the label was written.
            append(",\"labelAt\":").append(at)
            append("}\n")
        }
    }

    companion object {
        const val FILE = "swipe-diary.jsonl"
        const val OLD = "swipe-diary.1.jsonl"

        const val MAX_LINES = 20_000
        private const val NEWLINE = '\n'.code

        private const val KEPT = "kept"
        private const val DELETED = "deleted"
        private const val CHANGED = "changed"

        /** The diary files that exist in [dir]. */
        fun kept(dir: File): List<File> = listOf(FILE, OLD).map { File(dir, it) }.filter(File::isFile)

        fun clear(dir: File) = kept(dir).forEach(File::delete)
    }
}
