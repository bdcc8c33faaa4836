/*
 * Decides when a live recording should end, fed one slice and its duration at a time. It
 * accumulates elapsed and quiet time and reports the first end reached, after which every call
 * returns null.
 */
package app.inmost.dictation

class Endpointer(
    private val autoStop: Boolean = true,
    private val stopSeconds: Float = STOP_SECONDS,
    private val nothingSeconds: Float = NOTHING_SECONDS,
    private val capSeconds: Float = CAP_SECONDS,
) {
    enum class End { STOPPED_TALKING, NOTHING_HEARD, TOO_LONG }

    private var heardSpeech = false
    private var quiet = 0.0
    private var elapsed = 0.0
    private var ended = false

    fun update(slice: FloatArray, seconds: Float): End? {
        if (ended) return null
        elapsed += seconds

        if (slice.isNotEmpty()) {
            val stats = DictationGate.analyze(slice)
            heardSpeech = heardSpeech || stats.hasSpeech
            // Quiet resets only after speech, on a slice with two or more voiced frames; an empty
            // slice adds elapsed time but no quiet.
            if (heardSpeech && stats.voicedFrames >= VOICE_RUN) quiet = 0.0 else quiet += seconds
        }

        val end =
            when {
                !heardSpeech && quiet >= nothingSeconds -> End.NOTHING_HEARD
                heardSpeech && autoStop && quiet >= stopSeconds -> End.STOPPED_TALKING
                elapsed >= capSeconds -> End.TOO_LONG
                else -> null
            }
        if (end != null) ended = true
        return end
    }

    companion object {
        const val STOP_SECONDS = 3f

        const val NOTHING_SECONDS = 5f

        const val CAP_SECONDS = 60f

        private const val VOICE_RUN = 2
    }
}
