package app.inmost.swipe

/** Receives each completed stroke. */
interface SwipeRecorder {
    /**
     * Defaults to 64; implementations may override it.
     */
    val points: Int get() = SwipeCapture.MAX_POINTS

    /** [word] was typed. */
    fun typed(word: String) {}

    val prompt: String?

    fun record(record: SwipeRecord)

    /** A stroke was dropped for [reason]. */
    fun dropped(reason: String) {}
}
