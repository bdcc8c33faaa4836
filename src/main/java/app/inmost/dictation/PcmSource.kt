package app.inmost.dictation

/** Where 16 kHz mono s16le PCM comes from. */
interface PcmSource {
    /** Fill [buffer]; return bytes read, or <= 0 when the stream is over. */
    fun read(buffer: ByteArray): Int

    /**
     * MicrophoneSource's stop logs failures instead of throwing, so release can still follow.
     */
    fun stop()
    fun release()

    /** A name for where this sound came from. */
    val name: String
}
