package app.inmost.engines

/**
 * Feed a whole take to a streaming engine as if it arrived live, and read the
 * page so far.
 *
 * The take keeps count of how much of it has been heard, so callers ask the
 * take instead of computing it themselves.
 */
class StreamingTake(
    private val ear: OnlineEar,
    private val chunk: Int = CHUNK_SAMPLES,
) {
    /** How many samples of the take have been fed so far. */
    var fedSamples = 0
        private set

    /**
     * Feed the take in whole chunks, from where the last feed stopped.
     *
     * A remainder shorter than one chunk waits for the next call: a real
     * stream does not arrive in exact multiples of its chunk size.
     */
    @Synchronized
    fun feed(take: FloatArray) {
        // With chunk 1600 and a 4000-sample take, two chunks go in, fedSamples becomes 3200 and
        // 800 wait. chunk must be positive, since the loop advances only by it.
        while (take.size - fedSamples >= chunk) {
            ear.accept(take.copyOfRange(fedSamples, fedSamples + chunk))
            fedSamples += chunk
        }
    }

    /** The page so far. */
    @Synchronized
    fun words(): String = ear.words()

    /**
     * Feed whatever `feed` left over, pad the stream with silence so its last
     * word gets decoded, and read the closed stream.
     */
    @Synchronized
    fun finish(take: FloatArray): String {
        feed(take)
        // In that example the 800 leftover samples go in as one short piece and fedSamples reaches
        // 4000.
        if (take.size > fedSamples) {
            ear.accept(take.copyOfRange(fedSamples, take.size))
            fedSamples = take.size
        }
        // Padding only: fedSamples counts the take, not this tail.
        ear.accept(FloatArray(TAIL_SAMPLES))
        return ear.finish()
    }

    /** Free the native stream. Once, at the end of the take. */
    @Synchronized
    fun release() = ear.release()

    companion object {
        /** 100 ms at 16 kHz. */
        const val CHUNK_SAMPLES = 1600

        /** 500 ms of silence at 16 kHz. */
        const val TAIL_SAMPLES = 8000
    }
}
