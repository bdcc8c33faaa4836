package app.inmost.swipe

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.Objects
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Everything the swipe decoder has learned from the user, on disk.
 *
 * What is kept:
 *  - per-key baseline offset, learned from accepted gestures;
 *  - the candidate ranking, nudged by accepts and rejects;
 *  - one shape template per accepted word;
 *  - the last 512 raw gestures.
 *
 * ## Concurrency
 *
 * [of] caches one instance per directory, so every caller touches the same state, synchronised on
 * [lock].
 *
 * Disk is handled separately from [lock]. [flush] splits into two steps: build the bytes under
 * [lock], and write them under a separate lock that owns the file. Increasing sequence numbers
 * decide which write wins: a write carrying a number older than the last one applied is dropped,
 * so writes never go to disk out of order.
 *
 * Serialisation is a hand-rolled [DataOutputStream].
 */
class SwipeStore private constructor(
    private val file: File,
    private val flusher: Flusher,
) {

    /** Runs [work] off the calling thread. */
    fun interface Flusher {
        fun later(work: () -> Unit)

        companion object {
            /** One thread, so writes happen in the order their snapshots were taken. */
            fun background(): Flusher {
                // The daemon thread does not keep the process alive.
                val pool = Executors.newSingleThreadExecutor { runnable ->
                    Thread(runnable, "inmost-swipe-store").apply { isDaemon = true }
                }
                return Flusher { work -> pool.execute(work) }
            }
        }
    }

    private val lock = Any()

    // — Key offsets ——————————————————————————————————————————————————————————
    //
    // A mean of offsets normalised by the key's radii.

    private class KeyLearn {
        var gestures: Int = 0
        var samples: Int = 0
        var sumX: Float = 0f
        var sumY: Float = 0f

        // The mean offset is in units of the key's radii. Summing 10 over 20 samples gives 0.5,
        // clamped to 0.35. A key gives no offset before 30 gestures.
        fun offset(): FloatArray? = when {
            gestures < KEY_FLOOR || samples <= 0 -> null
            else -> floatArrayOf(clamp(sumX / samples), clamp(sumY / samples))
        }
    }

    private val keys = Array(26) { KeyLearn() }

    // — Ranking ————————————————————————————————————————————————————————————

    /** Effective candidate-score weights. */
    class Ranking(
        val chamfer: Double,
        val length: Double,
        val frequency: Double,
    ) {
        /** One accept/reject nudge. Small, and bounded. */
        internal fun nudged(accepted: Boolean): Ranking {
            val sign = if (accepted) 1.0 else -1.0
            // An accept raises chamfer by 0.004, lowers length by 0.002 and raises frequency by
            // 0.002; a reject does the reverse. From the defaults, chamfer reaches 1.3 after 75
            // straight accepts and frequency reaches 0.10 after 50.
            return Ranking(
                (chamfer + CHAMFER_STEP * sign).coerceIn(CHAMFER_MIN, CHAMFER_MAX),
                (length - LENGTH_STEP * sign).coerceIn(LENGTH_MIN, LENGTH_MAX),
                (frequency + FREQUENCY_STEP * sign).coerceIn(0.0, FREQUENCY_MAX),
            )
        }

        /**
         * learned() compares against DEFAULT with this, and it needs exact equality of all three
         * weights.
         */
        override fun equals(other: Any?): Boolean = other is Ranking &&
            other.chamfer == chamfer && other.length == length && other.frequency == frequency

        override fun hashCode(): Int = Objects.hash(chamfer, length, frequency)

        companion object {
            val DEFAULT = Ranking(1.0, 0.8, 0.0)
            private const val CHAMFER_MIN = 0.7
            private const val CHAMFER_MAX = 1.3
            private const val CHAMFER_STEP = 0.004
            private const val LENGTH_MIN = 0.5
            private const val LENGTH_MAX = 1.1
            private const val LENGTH_STEP = 0.002
            private const val FREQUENCY_MAX = 0.10
            private const val FREQUENCY_STEP = 0.002
        }
    }

    private var ranking: Ranking = Ranking.DEFAULT

    // — Templates ——————————————————————————————————————————————————————————

    class Template(val word: String, val count: Int, val pitch: Float, internal val points: ShortArray) {
        /**
         * Points are stored interleaved: x at even indices, y at odd.
         */
        fun x(point: Int): Float = points[point * 2] / SCALE
        fun y(point: Int): Float = points[point * 2 + 1] / SCALE
    }

    private val templates = LinkedHashMap<String, Template>()

    /** What the decoder is handed: the trusted templates and the current ranking. */
    class Learned(internal val templates: List<Template>, internal val ranking: Ranking) {
        companion object {
            val NONE = Learned(emptyList(), Ranking.DEFAULT)
        }
    }

    // — Ring ———————————————————————————————————————————————————————————————

    class Gesture(
        val label: String,
        val decoded: String,
        val accepted: Boolean,
        val durationMs: Int,
        val points: ShortArray,
    )

    private val ring = ArrayDeque<Gesture>(RING)

    // — Persistence ————————————————————————————————————————————————————————

    private var dirty = false
    private var scheduled = false
    private var encoded = 0      // sequence of latest snapshot
    private var written = 0      // sequence of latest snapshot applied to disk

    private val disk = Any()     // serialises file I/O; deliberately NOT [lock]

    init {
        // Runs before the instance is shared, so the fields are set without taking lock.
        read()
    }

    // — Reads ——————————————————————————————————————————————————————————————

    /**
     * Everything worth handing to the decoder: templates seen often enough, and the ranking.
     * [Learned.NONE] when there is neither.
     */
    fun learned(): Learned = synchronized(lock) {
        val built = templates.values.filter { it.count >= TEMPLATE_FLOOR }
        // The shared NONE instance is returned when nothing qualifies and the ranking is
        // untouched.
        if (built.isEmpty() && ranking == Ranking.DEFAULT) Learned.NONE
        else Learned(built.toList(), ranking)
    }

    /**
     * The user's own layout: the measured key centres with the learned offsets applied.
     */
    fun corrected(layout: SwipeTrail.Layout): SwipeTrail.Layout {
        // Offsets are copied under lock, and the layout is built outside it.
        val offsets = synchronized(lock) { Array(26) { keys[it].offset() } }
        // Returns the same layout instance when no key has an offset yet.
        if (offsets.none { it != null }) return layout
        val adjusted = layout.keys.map { key ->
            val offset = offsets.getOrNull(key.letter - 'a')
            if (offset == null) key
            else key.copy(cx = key.cx + offset[0] * key.rx, cy = key.cy + offset[1] * key.ry)
        }
        return SwipeTrail.Layout.of(adjusted)
    }

    /** How much has been learned, for display. */
    class Summary(val keys: Int, val words: Int, val swipes: Int)

    fun summary(): Summary = synchronized(lock) {
        Summary(keys.count { it.offset() != null }, templates.values.count { it.count >= TEMPLATE_FLOOR }, ring.size)
    }

    /** A consistent copy of the kept gestures and templates. */
    internal class Ring(val gestures: List<Gesture>, val templates: List<Template>)

    internal fun ring(): Ring = synchronized(lock) {
        Ring(ring.toList(), templates.values.toList())
    }

    // — Writes ——————————————————————————————————————————————————————————————

    /**
     * Learns from a word the user accepted: key offsets, its template, the ranking, and the ring.
     */
    fun accepted(word: String, trail: SwipeTrail.Trail, layout: SwipeTrail.Layout) = synchronized(lock) {
        learnKeys(trail, layout)
        learnTemplate(word, trail, layout.pitch)
        ranking = ranking.nudged(true)
        addToRing(Gesture(word, word, accepted = true, durationMs = trail.durationMs, points = quantize(trail)))
        markDirty()
    }

    /** Never taught: the word was wrong, so it must not become a template or move a key. */
    fun rejected(decoded: String, label: String?, trail: SwipeTrail.Trail, @Suppress("UNUSED_PARAMETER") layout: SwipeTrail.Layout) = synchronized(lock) {
        ranking = ranking.nudged(false)
        // A null label is kept as an empty string. Both words are lowercased and cut to 24
        // characters.
        addToRing(Gesture(clampWord(label.orEmpty()), clampWord(decoded),
            accepted = false, durationMs = trail.durationMs, points = quantize(trail)))
        markDirty()
    }

    /** Wipe everything: memory and the file. */
    fun forget() {
        val stamp = synchronized(lock) {
            keys.forEach { it.gestures = 0; it.samples = 0; it.sumX = 0f; it.sumY = 0f }
            templates.clear()
            ring.clear()
            ranking = Ranking.DEFAULT
            // A flush queued after this finds nothing dirty and writes nothing.
            dirty = false
            // A snapshot taken before this is older than the stamp, so its write is skipped.
            ++encoded
        }
        synchronized(disk) { written = stamp; file.delete() }
    }

    // — Buffered persistence ——————————————————————————————————————————————

    private fun markDirty() {
        dirty = true
        // One pending flush covers a burst of changes.
        if (scheduled) return
        scheduled = true
        flusher.later {
            // Cleared before flushing, so changes made while this flush runs schedule another one.
            scheduled = false
            flush()
        }
    }

    /**
     * Build the snapshot under [lock], write it off the lock.
     */
    fun flush() {
        // The return inside this block leaves flush itself, not only the block, so nothing is
        // written when nothing changed.
        val (bytes, stamp) = synchronized(lock) {
            if (!dirty) return
            // Cleared before encoding, so a change made after this snapshot marks the store dirty
            // again and gets its own flush.
            dirty = false
            trim()
            // Stamps are taken under lock, so their order matches the order the snapshots were
            // built.
            encoded++
            encode() to encoded
        }
        synchronized(disk) {
            // Concurrent flushes may reach here out of order; the stamp keeps an older snapshot
            // from overwriting a newer one.
            if (stamp >= written) { written = stamp; write(bytes) }
        }
    }

    // — Learning ———————————————————————————————————————————————————————————

    private fun learnKeys(trail: SwipeTrail.Trail, layout: SwipeTrail.Layout) {
        val sumX = FloatArray(26)
        val sumY = FloatArray(26)
        val samples = IntArray(26)

        for (point in 0 until trail.size) {
            val x = trail.x(point)
            val y = trail.y(point)
            val key = layout.nearest(x, y) ?: continue
            val letter = key.letter - 'a'
            // Keys outside a to z are skipped, so they never index keys.
            if (letter !in 0..25) continue
            sumX[letter] += (x - key.cx) / key.rx
            sumY[letter] += (y - key.cy) / key.ry
            samples[letter]++
        }

        for (letter in 0 until 26) {
            if (samples[letter] == 0) continue
            // Counted once per gesture that touched the key, however many points fell on it.
            keys[letter].gestures++
            keys[letter].samples += samples[letter]
            keys[letter].sumX += sumX[letter]
            keys[letter].sumY += sumY[letter]
        }
    }

    private fun learnTemplate(word: String, trail: SwipeTrail.Trail, pitch: Float) {
        if (word.length !in 1..MAX_WORD) return
        val points = quantize(trail)
        val existing = templates[word]
        if (existing == null) {
            if (templates.size >= MAX_TEMPLATES) evictOneTemplate()
            templates[word] = Template(word, 1, pitch, points)
            return
        }
        // A running mean for the first samples, then an exponential moving average.
        val n = existing.count + 1
        val alpha = if (n <= 4) 1f / n else TEMPLATE_DECAY    // 1/n up to the fourth sample, then fixed
        // With prev 40 and a new point at 80: the second sample (alpha 1/2) gives 60, the third
        // (1/3) moves a third of the way, and from the fourth on alpha stays 0.25. The two
        // formulas agree at n = 4.
        val merged = ShortArray(points.size) { i ->
            val prev = existing.points[i].toFloat()
            (prev + (points[i] - prev) * alpha).roundToInt().coerceIn(0, SCALE_INT).toShort()
        }
        // Removing first moves the word to the end of the map's insertion order, since put on an
        // existing key keeps its old slot; eviction depends on that order.
        templates.remove(word)
        templates[word] = Template(word, n, pitch, merged)
    }

    private fun evictOneTemplate() {
        // Least-seen first; the eldest among ties. One O(n) scan per eviction, bounded by the cap.
        var victim: String? = null
        var fewest = Int.MAX_VALUE
        for ((word, template) in templates) {
            // Strict less-than keeps the first match, so among equal counts the word updated
            // longest ago goes.
            if (template.count < fewest) { fewest = template.count; victim = word }
        }
        victim?.let { templates.remove(it) }
    }

    private fun addToRing(gesture: Gesture) {
        // The loop keeps the ring at 512 or fewer entries after the add.
        while (ring.size >= RING) ring.removeFirst()
        ring.addLast(gesture)
    }

    /** Resampled trail points, quantised to one byte per coordinate. */
    private fun quantize(trail: SwipeTrail.Trail): ShortArray {
        val points = ShortArray(FEATURES)
        // Reads exactly POINTS points, so the trail must hold at least 64.
        for (point in 0 until POINTS) {
            points[point * 2] = quantize(trail.x(point))
            points[point * 2 + 1] = quantize(trail.y(point))
        }
        return points
    }

    /** Trim the ring and templates to their caps, then the whole store to the byte bound. */
    private fun trim() {
        while (ring.size > RING) ring.removeFirst()
        while (templates.size > MAX_TEMPLATES) evictOneTemplate()
        // Hard byte bound: the oldest gestures go.
        while (ring.isNotEmpty() && size() > MAX_BYTES) ring.removeFirst()
    }

    /** Estimated encoded size, for the byte bound. */
    private fun size(): Int {
        // Fixed part: magic, version and three ranking ints (20), four fields per key (26 × 16 =
        // 416), and the two counts (8), 444 bytes in all.
        var bytes = 5 * 4 + 26 * (4 + 4 + 4 + 4) + 4 + 4
        // Two-byte writeUTF length prefix, the word, count, pitch, then one byte per feature.
        // writeUTF uses modified UTF-8, so toByteArray can differ for some characters.
        for (template in templates.values) bytes += 2 + template.word.toByteArray().size + 4 + 4 + FEATURES
        // Per gesture: two prefixed strings, one boolean byte, the duration, then 128 feature
        // bytes.
        for (gesture in ring) bytes += 2 + gesture.label.toByteArray().size + 2 + gesture.decoded.toByteArray().size + 1 + 4 + FEATURES
        return bytes
    }

    // — Codec ——————————————————————————————————————————————————————————————

    private fun encode(): ByteArray {
        val buffer = ByteArrayOutputStream(64 * 1024)
        DataOutputStream(buffer).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(VERSION)
            // Weights are kept to thousandths, so values read back are rounded to 0.001.
            out.writeInt((ranking.chamfer * MILLI).roundToInt())
            out.writeInt((ranking.length * MILLI).roundToInt())
            out.writeInt((ranking.frequency * MILLI).roundToInt())

            for (key in keys) {
                out.writeInt(key.gestures)
                out.writeInt(key.samples)
                out.writeFloat(key.sumX)
                out.writeFloat(key.sumY)
            }

            out.writeInt(templates.size)
            for (template in templates.values) {
                out.writeUTF(template.word)
                out.writeInt(template.count)
                out.writeFloat(template.pitch)
                // Each value is 0..127, so its low byte holds it whole; quantized() reads it back
                // unsigned.
                for (point in template.points) out.writeByte(point.toInt())
            }

            out.writeInt(ring.size)
            for (gesture in ring) {
                out.writeBoolean(gesture.accepted)
                out.writeUTF(gesture.label)
                out.writeUTF(gesture.decoded)
                out.writeInt(gesture.durationMs)
                for (point in gesture.points) out.writeByte(point.toInt())
            }
        }
        return buffer.toByteArray()
    }

    /** Loads the file's state, or starts clean when the file is foreign or unreadable. */
    private fun read() {
        if (!file.exists()) return
        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            return
        }
        val ok = try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (input.readInt() != MAGIC || input.readInt() != VERSION) return@use false
                ranking = Ranking(
                    input.readInt().milli(), input.readInt().milli(), input.readInt().milli(),
                )
                keys.forEach { key ->
                    key.gestures = input.readInt(); key.samples = input.readInt()
                    key.sumX = input.readFloat(); key.sumY = input.readFloat()
                }
                val templateCount = input.readInt()
                // Counts are checked before use, so a damaged file cannot make the loops run past
                // the caps.
                if (templateCount !in 0..MAX_TEMPLATES) throw IOException("template count $templateCount")
                repeat(templateCount) {
                    val word = input.readUTF()
                    templates[word] = Template(word, input.readInt(), input.readFloat(), input.quantized())
                }
                val ringCount = input.readInt()
                if (ringCount !in 0..RING) throw IOException("ring count $ringCount")
                repeat(ringCount) {
                    val accepted = input.readBoolean()
                    val label = input.readUTF()
                    val decoded = input.readUTF()
                    val durationMs = input.readInt()
                    ring.addLast(Gesture(label, decoded, accepted, durationMs, input.quantized()))
                }
                true
            }
        } catch (e: Exception) {
            false
        }
        if (!ok) {
            // A file that fails part-way is not trusted in part: ranking could have been read
            // while a template's points run off the end. Start clean.
            templates.clear(); ring.clear()
            keys.forEach { it.gestures = 0; it.samples = 0; it.sumX = 0f; it.sumY = 0f }
            ranking = Ranking.DEFAULT
        }
    }

    private fun DataInputStream.quantized(): ShortArray = ShortArray(FEATURES) { readUnsignedByte().toShort() }

    /** Temp file + rename, so a crash leaves the last good file rather than a torn one. */
    private fun write(bytes: ByteArray) {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeBytes(bytes)
            // renameTo can fail when the target exists on some platforms. The file is then written
            // in place and the temp file removed.
            if (!tmp.renameTo(file)) {   // fall back to writing in place
                file.writeBytes(bytes); tmp.delete()
            }
        } catch (e: Exception) {
        }
    }

    // — Singleton ——————————————————————————————————————————————————————————

    companion object {
        private val stores = HashMap<String, SwipeStore>()

        /** The per-directory singleton. */
        fun of(dir: File, flusher: Flusher = Flusher.background()): SwipeStore = synchronized(stores) {
            // Keyed by absolute path, so two spellings of one directory share a store. The flusher
            // is only used when the store is created.
            stores[dir.absolutePath] ?: SwipeStore(File(dir, FILE), flusher).also {
                stores[dir.absolutePath] = it
            }
        }

        /** A new, uncached store; by default it flushes on the calling thread. */
        internal fun fresh(dir: File, flusher: Flusher = Flusher { it() }): SwipeStore =
            SwipeStore(File(dir, FILE), flusher)

        const val FILE = "swipe-store.bin"
        const val RING = 512
        const val MAX_TEMPLATES = 400
        /** Upper bound on the encoded store size. */
        const val MAX_BYTES = 256 * 1024
        const val MAX_WORD = 24
        /** Gestures a key needs before its mean offset is allowed to move it. */
        const val KEY_FLOOR = 30
        /** Picks a word needs before its template is offered to the decoder. */
        const val TEMPLATE_FLOOR = 3
        const val MAX_OFFSET = 0.35f
        private const val TEMPLATE_DECAY = 0.25f

        // File header: magic, then format version.
        private const val MAGIC = 0x53575053      // "SWPS"
        private const val VERSION = 1

        private const val POINTS = 64
        private const val FEATURES = 2 * POINTS
        private const val SCALE = 127f
        private const val SCALE_INT = 127
        private const val MILLI = 1000.0

        /**
         * Coordinates are clamped to 0..1 first. For example 0.5 becomes 63.5, rounds to 64, and
         * reads back as 64 / 127 ≈ 0.504.
         */
        private fun quantize(value: Float): Short = (value * SCALE).roundToInt().coerceIn(0, SCALE_INT).toShort()
        private fun clamp(value: Float): Float = value.coerceIn(-MAX_OFFSET, MAX_OFFSET)
        private fun clampWord(word: String): String = word.lowercase().take(MAX_WORD)
        private fun Int.milli(): Double = this / MILLI
    }
}
