package app.inmost.warmup

/**
 * A passage is known by its index in its pack's list.
 */
data class WarmupPassage(
    /** The passage text. */
    val text: String,
    /** The words to trace. */
    val words: List<String>,
)
