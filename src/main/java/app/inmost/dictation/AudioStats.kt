/*
 * Summarizes one recording's levels and derives duration and 16-bit PCM byte size from its count
 * of 320-sample frames.
 */
package app.inmost.dictation

data class AudioStats(
    val frames: Int,
    val voicedFrames: Int,
    val peak: Float,
    val rmsDb: Float,
    val floorDb: Float = DictationGate.SILENCE_DB,
    val bytes: Int = frames * DictationGate.BYTES_PER_FRAME,
) {
    val seconds: Float get() = frames * DictationGate.FRAME_SECONDS
    val voicedSeconds: Float get() = voicedFrames * DictationGate.FRAME_SECONDS

    /**
     * At 0.02 s per frame, five voiced frames are 0.1 s of speech.
     */
    val hasSpeech: Boolean get() = voicedFrames >= DictationGate.MIN_VOICED_FRAMES
}
