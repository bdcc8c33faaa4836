package app.inmost.dictation

import app.inmost.engines.LocalSpeech
import java.util.concurrent.atomic.AtomicInteger

/**
 * The audio of one take, before it becomes a file.
 *
 * The backing array doubles whenever an append would not fit.
 */
class PcmBuffer(private var pcm: ByteArray = ByteArray(INITIAL_BYTES)) {
    /** Bytes in use. The backing array may be larger. */
    private var size = 0

    /** Which take this is, numbered across the process. */
    val take = TAKES.incrementAndGet()

    @Synchronized
    fun append(bytes: ByteArray, count: Int) {
        // Zero or negative read counts add nothing.
        if (count <= 0) return

        if (size + count > pcm.size) {
            // The maxOf with 1 lets an empty array grow. With 32,000 bytes held and 5,000
            // appended, the array doubles to 64,000.
            var next = maxOf(pcm.size, 1)
            while (next < size + count) next *= 2
            pcm = pcm.copyOf(next)
        }
        bytes.copyInto(pcm, size, 0, count)
        size += count
    }

    @Synchronized
    fun size(): Int = size

    /** The capture so far. Copies, so the caller owns it from here. */
    @Synchronized
    fun bytes(): ByteArray = pcm.copyOf(size)

    /** The capture so far, as floats. */
    fun floats(): FloatArray = LocalSpeech.toFloats(bytes())

    /** Only what arrived after [first] samples. */
    @Synchronized
    fun floatsFrom(first: Int): PcmTail {
        // Each sample is 2 bytes, so first 100 starts at byte 200. A start past the end gives an
        // empty tail.
        val from = (first.coerceAtLeast(0) * DictationGate.BYTES_PER_SAMPLE).coerceAtMost(size)
        return PcmTail(LocalSpeech.toFloats(pcm, from, size), size / DictationGate.BYTES_PER_SAMPLE, take)
    }

    private companion object {
        /** 1 second at 16 kHz mono s16le. */
        private const val INITIAL_BYTES = 32_000

        val TAKES = AtomicInteger()
    }
}
