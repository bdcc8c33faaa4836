package app.inmost.dictation

// What a [TakeRunner] take came to, once it was settled. The gate
// session stays inside the runner; only the verdict comes out.
sealed interface TakeResult {

    /** The take's audio stats; null only for [Lost], whose audio is gone. */
    val stats: AudioStats?

    /** The engine heard words and the gate let them through. */
    data class Words(val text: String, val seconds: Int = 0, override val stats: AudioStats) : TakeResult

    /** The cloud engine failed, with a sentence saying so. */
    data class CloudFailed(val sentence: String, override val stats: AudioStats) : TakeResult

    /**
     * There was no engine to hear the take: [status] for the status
     * line, [sentence] for the notice.
     */
    data class NoEngine(
        val status: String,
        val sentence: String,
        override val stats: AudioStats,
    ) : TakeResult

    /**
     * A take made of nothing, or of undeliverable words. The rules have
     * already been asked; this is what they said.
     */
    data class Refused(val rejection: Rejection, override val stats: AudioStats) : TakeResult

    /**
     * The microphone had no take to hand back when it was stopped.
     * [closed] tells whether the capture closed on its own. No engine
     * was ever asked, so there is no engine state and no stats.
     */
    data class Lost(val closed: Boolean) : TakeResult {

        /**
         * This is always null, and it is the only case whose stats are null. A caller needs to
         * handle null only after ruling out Lost.
         */
        override val stats: AudioStats? get() = null
    }
}
