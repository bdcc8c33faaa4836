package app.inmost.swipe

/**
 * Sink for the learnability verdict: whether the word a swipe placed was kept,
 * deleted or changed.
 */
interface SwipeLabels {
    /** The swipe was judged clean; the word it placed stands. */
    fun kept() {}

    /** The swipe was judged unrecognizable; the word it placed was deleted. */
    fun deleted() {}

    /** User corrected the placed word to a different string. */
    fun changed(to: String) {}

    /** The inert observer. */
    object None : SwipeLabels
}
