package app.inmost.warmup

import android.util.Log
import app.inmost.swipe.SwipeCapture
import app.inmost.swipe.SwipeRecord
import app.inmost.swipe.SwipeRecorder
import java.io.File
import java.io.IOException

/**
 * What practice actually keeps: each swipe is encoded with [SwipeCapture] and appended as one line
 * to a JSONL file in the directory given to [open].
 */
object WarmupCapture : SwipeRecorder {

    private const val TAG = "InmostWarmup"

    const val FILE = "warmup-capture.jsonl"

    /** Cap on the capture file's size. */
    const val MAX_BYTES = 256 * 1024

    const val POINTS = 24

    @Volatile var bytes: Long = 0
        private set

    @Volatile var recorded: Int = 0
        private set

    @Volatile var dropped: Int = 0
        private set

    /** The word the current swipe is traced against. */
    override var prompt: String = ""

    private var file: File? = null

    /** Set once a swipe is on disk, either found by [open] or written by [record]; after that the
     *  stored records leave out their path. */
    private var laidOut = false

    /** Listener handed each swipe that [record] receives, unless the size cap turned it away. */
    @Volatile var onSwipe: ((SwipeRecord) -> Unit)? = null

    override fun typed(s: String) { super.typed(s) }

    override fun dropped(s: String) { super.dropped(s) }

    /** Opens the capture file in [dir] and counts the swipes already in it. */
    fun open(dir: File) {
        dir.mkdirs()
        val f = File(dir, FILE).also { file = it }
        // Blank lines are not counted as swipes.
        val prior = if (f.isFile) f.readLines().filter { it.isNotBlank() } else emptyList()
        recorded = prior.size
        // Taken from the file already on disk, so the cap covers earlier runs too. A missing file
        // gives 0.
        bytes = f.length()
        // A resumed run already has swipes on disk.
        laidOut = prior.isNotEmpty()
        // Only swipes lost since this open are counted.
        dropped = 0
    }

    /** Detaches the file and the listener; later swipes are not written. */
    fun close() {
        file = null
        onSwipe = null
        prompt = ""
    }

    override fun record(record: SwipeRecord) {
        val out = file
        // Closed: nothing is written, but the listener still gets the swipe.
        if (out == null) {
            onSwipe?.invoke(record)
            return
        }
        // After the first stored swipe, records are kept without their path.
        val line = SwipeCapture.encode(if (laidOut) record.copy(path = "") else record) + "\n"
        // Counts the encoded line with its newline, so bytes keeps step with the file's length.
        val cost = line.toByteArray().size.toLong()
        // A swipe turned away by the cap returns before the listener, so onSwipe never sees it.
        // With 262,000 bytes stored, a 200-byte line goes over 262,144 and is dropped.
        if (bytes + cost > MAX_BYTES) {
            dropped++
            Log.i(TAG, "practice capture is at its ${MAX_BYTES / 1024} KB cap; the swipe was not kept")
            return
        }
        // Appending under the lock keeps concurrent records from interleaving in the file.
        var written = false
        synchronized(this) {
            try {
                out.appendText(line)
                bytes += cost
                recorded++
                laidOut = true
                written = true
            } catch (e: IOException) {
                // A failed write is counted as dropped below.
            }
        }
        if (!written) {
            dropped++
            Log.i(TAG, "practice capture could not write the swipe to ${out.path}")
        }
        // The listener gets the swipe whether or not it was written.
        onSwipe?.invoke(record)
    }

    override val points: Int get() = POINTS

    /** How the measured data looks, computed from the file itself. */
    fun summary(dir: File): WarmupSummary {
        val f = File(dir, FILE)
        if (!f.isFile) return WarmupSummary(0, 0, 0L)
        var total = 0
        var solved = 0
        f.forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            total++
            val record = runCatching { SwipeCapture.decode(line) }.getOrNull() ?: return@forEachLine
            // Solved means the trimmed typed text equals the prompt, ignoring case. A line that
            // fails to decode still counts toward total.
            if (record.prompt.equals(record.typed.trim(), ignoreCase = true)) solved++
        }
        return WarmupSummary(total, solved, f.length())
    }

    /** Deletes the capture file and resets the counters. */
    fun clear(dir: File) {
        // Deleting first means a later open starts from an empty count.
        File(dir, FILE).delete()
        close()
        recorded = 0
        bytes = 0
        dropped = 0
        laidOut = false
    }
}
