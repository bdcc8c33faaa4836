package app.inmost.words

/** One learned correction: [wrong] is the text that was replaced, [right] is its replacement. */
data class Correction(
    val wrong: String,
    val right: String,
    val seen: Int,
    val at: Long,
)
