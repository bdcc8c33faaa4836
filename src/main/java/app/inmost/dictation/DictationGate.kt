/*
 * Measures float PCM in 20 ms frames and decides whether a transcript should be kept. analyze
 * computes each frame's RMS and takes the frame at the tenth percentile as the room level. It
 * counts frames above a threshold derived from that level and returns the counts with peak,
 * overall and room levels in dB. judge checks cancellation first, then voiced-frame count, then
 * the text. It rejects empty text, text that is only a duration, and text with no letter or digit
 * once annotation spans are removed. Session is a volatile cancel flag another thread can set.
 */
package app.inmost.dictation

import kotlin.math.absoluteValue
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object DictationGate {
    const val SAMPLE_RATE = 16_000

    const val BYTES_PER_SAMPLE = 2

    const val BYTES_PER_SECOND = SAMPLE_RATE * BYTES_PER_SAMPLE

    const val FRAME_SAMPLES = 320

    /**
     * 320 / 16000 gives 0.02 s per frame.
     */
    val FRAME_SECONDS: Float = FRAME_SAMPLES.toFloat() / SAMPLE_RATE

    const val BYTES_PER_FRAME = FRAME_SAMPLES * BYTES_PER_SAMPLE

    const val VOICE_RMS = 0.012f

    const val SILENCE_DB = -120f

    const val MIN_VOICED_FRAMES = 5

    private const val ROOM_FRACTION = 0.10f

    private const val SPEECH_ABOVE_ROOM = 2.5f

    private const val DEAD_AIR = 0.0001f

    /**
     * Matches bracketed, parenthesized, braced, angle-bracketed or asterisk-wrapped spans, each
     * without nesting.
     */
    private val ANNOTATION =
        Regex("""\[[^\]]*]|\([^)]*\)|[{][^}]*[}]|<[^>]*>|\*[^*]*\*""")

    /**
     * Matches the whole text only, such as "3 seconds" or "1,5 s".
     */
    private val DURATION =
        Regex("""^\d+(?:[.,]\d+)?\s*(?:ms|s|sec|secs|second|seconds)$""", RegexOption.IGNORE_CASE)

    fun analyze(samples: FloatArray): AudioStats {
        // Trailing samples short of a full frame are dropped: 700 samples give 2 frames and the
        // last 60 are ignored.
        val frames = samples.size / FRAME_SAMPLES
        val levels = FloatArray(frames)
        var sumSq = 0.0
        var peak = 0f
        for (f in 0 until frames) {
            var fs = 0.0
            val base = f * FRAME_SAMPLES
            for (i in base until base + FRAME_SAMPLES) {
                val v = samples[i].toDouble()
                fs += v * v
                peak = max(peak, samples[i].absoluteValue)
            }
            levels[f] = sqrt(fs / FRAME_SAMPLES).toFloat()
            sumSq += fs
        }
        val room = room(levels)
        val threshold = voicedLevel(room)
        var voiced = 0
        for (f in 0 until frames) if (levels[f] >= threshold) voiced++
        val rms = if (frames == 0) 0f else sqrt(sumSq / (frames * FRAME_SAMPLES)).toFloat()
        return AudioStats(frames, voiced, peak, db(rms), db(room))
    }

    internal fun db(amplitude: Float): Float =
        if (amplitude <= 0f) SILENCE_DB else (20.0 * log10(amplitude.toDouble())).toFloat()

    // Background level: the frame level at the quietest tenth of the recording.
    private fun room(levels: FloatArray): Float {
        if (levels.isEmpty()) return 0f
        val q = levels.sortedArray()
        // With 25 frames the index is 2; the clamp keeps a single frame at index 0.
        return q[kotlin.math.min((q.size * ROOM_FRACTION).toInt(), q.size - 1)]
    }

    // A frame counts as voiced above a multiple of the room level, kept between DEAD_AIR and VOICE_RMS.
    private fun voicedLevel(floor: Float): Float =
        max(DEAD_AIR, min(VOICE_RMS, floor * SPEECH_ABOVE_ROOM))

    fun judge(text: String, stats: AudioStats, session: Session? = null): Rejection? {
        if (session?.isCanceled == true) return Rejection.CANCELED
        if (!stats.hasSpeech) return Rejection.NO_VOICE
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return Rejection.EMPTY
        if (DURATION.matches(trimmed)) return Rejection.ANNOTATION_ONLY
        val visible = trimmed.replace(ANNOTATION, " ")
        return if (visible.any { it.isLetterOrDigit() }) null else Rejection.ANNOTATION_ONLY
    }

    class Session {
        @Volatile
        var isCanceled: Boolean = false
            private set

        fun cancel() {
            isCanceled = true
        }
    }
}
